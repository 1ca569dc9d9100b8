/*
 * Sends one trip's edited fields to the server as an MDM2055 request. A task is built either from
 * a trip or, through the second constructor, from a stored DispatchMessage. In the second case the
 * trip is restored by readState from what writeState wrote. writeRequest builds a root element
 * with user, device, time and serial attributes, plus a TRP child element from buildTripRequest.
 */
package com.brasatix.biz.mileage;

import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.communication.task.PersistableCommTask;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class TripSyncTask extends PersistableCommTask {

    private Trip trip;

    public TripSyncTask(String postfix, Trip trip) {
        super(postfix, "MDM2055", "MDM2056");
        this.trip = trip;
    }

    /** Rebuilds a queued trip update from its stored message (PersistableCommTask.create). */
    public TripSyncTask(DispatchMessage msg) {
        // This constructor sets no trip itself; the trip is restored through readState.
        super("EditTripTask", "MDM2055", "MDM2056", msg);
    }

    @Override
    protected void readState(DataInputStream stream, int version) throws IOException {
        // Must stay symmetric with writeState: the trip written by writeValue is read back with
        // readObject for the stored version.
        trip = (Trip) PersistentObject.readObject(stream, version);
    }

    @Override
    protected void writeState(DataOutputStream stream) throws IOException {
        PersistentObject.writeValue(trip, stream);
    }

    @Override
    protected void parseResponse(InputStream stream) throws IOException {
        super.parseResponse(stream);
    }

    @Override
    protected void writeRequest(OutputStream stream) {

        XmlTagNode root = new XmlTagNode("MDM2055");
        root.addAttribute("U", Application.getInstance().getUserSettings().getWorkId());
        root.addAttribute("DID", Application.getInstance().getEngine().getDeviceId());
        root.addAttribute("DNAME", ServiceManager.getInstance().getPhoneService().getDeviceModel());
        root.addAttribute("DTM", DateUtils2.toCompactString(new Date()));
        root.addAttribute("S", Application.getInstance().getEngine().getSerialNumber());
        root.addChild(buildTripRequest());

        try {
            // A write failure is only logged; writeRequest still returns normally.
            root.write(stream);
        } catch (IOException e) {
            log.error("EditTripTask", "caught IOException when writing"
                    + " to output stream: " + e.getMessage());
        }
    }

    private XmlTagNode buildTripRequest() {
        // The server id for TSID comes from the trip's metadata, loaded by the trip's client id.
        TripMetaData metaData = (TripMetaData) ServiceManager
                .getInstance().getPersistenceService()
                .load(TripMetaData.META_DATA, new Integer(trip.getClientId()));
        final XmlTagNode tagTrip = new XmlTagNode("TRP");
        tagTrip.addAttribute("TSID", metaData.getServerId());
        // -1.0 and -1 mark unset values, and those attributes are omitted; for example, an end
        // odometer of -1.0 leaves out EO. Category attributes CI, CN and CV are written together
        // only when a category id is set.
        if (trip.getStartOdometer() != -1.0)
            tagTrip.addAttribute("SO", trip.getStartOdometer());
        if (trip.getEndOdometer() != -1.0)
            tagTrip.addAttribute("EO", trip.getEndOdometer());
        if (trip.getCommuterDistance() != -1.0)
            tagTrip.addAttribute("CD", trip.getCommuterDistance());
        if (trip.getCategoryId() != -1) {
            tagTrip.addAttribute("CI", trip.getCategoryId());
            tagTrip.addAttribute("CN", trip.getCategoryName());
            tagTrip.addAttribute("CV", trip.getCategoryValue());
        }
        if (trip.getPurposeId() != -1) {
            tagTrip.addAttribute("PI", trip.getPurposeId());
            tagTrip.addAttribute("PN", trip.getPurposeName());
        }
        if (trip.getExtraExpenses() != -1.0)
            tagTrip.addAttribute("PTC", trip.getExtraExpenses());
        // Vehicle id and notes are omitted when they equal the literal marker string compared
        // here.
        if (!trip.getVehicleId().equals("TEXT_NULL_TEXT_NULL"))
            tagTrip.addAttribute("VID", trip.getVehicleId());
        if (!trip.getTripNotes().equals("TEXT_NULL_TEXT_NULL"))
            tagTrip.addAttribute("TN", trip.getTripNotes());
        return tagTrip;

    }

    @Override
    public boolean requiresPersistence() {
        return false;
    }
}
