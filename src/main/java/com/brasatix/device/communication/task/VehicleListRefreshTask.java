/*
 * Brings the locally stored vehicle list in line with the server. writeRequest sends the device
 * identity, all stored plates joined by commas, the last sync time and an optional network id.
 * parseResponse deletes the plates the server lists as removed, saves the plates sent, clears the
 * paired plate if it was deleted, records the reply time and notifies the listener. Server
 * exceptions go on to NetworkTask, while other failures are logged and reported to the listener as
 * localized error text.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.poi.Vehicle;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VehicleListRefreshTask extends NetworkTask {
    private static final Logger2 log =
        Logger2.getLogger("NetworkIO");

    public interface VehicleListRefreshListener {
        public void onRefreshError(String message);
        public void onRefreshComplete();
    }

    /**
     * May be null; every use checks for it.
     */
    private VehicleListRefreshListener callback;
    /**
     * Plates read from the LP tags of one reply, saved after the deletions are applied.
     */
    private SortableList licensePlates = new SortableList();
    /**
     * Sent as NID only when not blank.
     */
    private String networkId = null;

    public VehicleListRefreshTask(VehicleListRefreshListener callback, String networkId) {
        super(Localizer.getInstance().getString("emrm.vehicle.list.refresh.msg"), "MDM2021", "MDM2022");
        this.callback = callback;
        this.networkId = networkId;
    }

    /**
     * Splits the DLPL attribute on a fixed separator character into plate numbers; returns null
     * when the value is blank, and callers check for null.
     */
    private SortableList transmit(String msgHeader) {
        SortableList ret = null;

        if (!StringUtils.isBlank(msgHeader)) {
            ret = StringUtils.splitOnChar(msgHeader, (char) 127);
        }

        return ret;
    }

    /**
     * Joins the numbers of all stored vehicles with commas in query order: plates A1 and B2 give
     * "A1,B2", and no vehicles give an empty string.
     */
    private String joinLicensePlates() {
        String delimiter = ",";
        SortableList lsLicenses = ServiceManager.getInstance().getPersistenceService().queryAll(Vehicle.SCHEMA);
        StringBuffer licenseNumbers = new StringBuffer();

        for (int i = 0; i < lsLicenses.size(); i++) {
            if (i > 0) {
                licenseNumbers.append(delimiter);
            }
            licenseNumbers.append(((Vehicle)lsLicenses.get(i)).getNumber());
        }
        return licenseNumbers.toString();
    }

    @Override
    protected void parseResponse(InputStream in) throws IOException {
        try {

            XmlReader r = readResponse(in);
            String tag;
            EnumerableHashMap map = r.getAttributes();
            String dtm = (String)map.get("DTM");
            // Deleted plates arrive as one root attribute rather than as tags.
            SortableList deletedLicensePlates = transmit((String)map.get("DLPL"));

            while ( (tag = r.readTag()) != null) {
                map = r.getAttributes();
                if ("LP".equals(tag)) {
                    String licensePlateNumber = (String)map.get("LPN");
                    // Only the value "1" marks a plate as primary; any other or missing value
                    // gives false.
                    boolean isPrimary = "1".equals(map.get("P"));
                    String licensePlateDesc = (String)map.get("LPD");
                    // A missing description is stored as an empty string.
                    if (licensePlateDesc == null) {
                        licensePlateDesc = "";
                    }
                    licensePlates.add(new Vehicle(licensePlateNumber,
                        licensePlateDesc, isPrimary));
                }
            }
            // remove license plates deleted on the server from the local store
            if (deletedLicensePlates != null && deletedLicensePlates.size() > 0) {
                // Each plate number is passed as the object to delete from the vehicle store.
                for (int i = 0; i < deletedLicensePlates.size(); i++) {
                    ServiceManager.getInstance().getPersistenceService().deleteObject(Vehicle.SCHEMA, deletedLicensePlates.get(i));
                }
            }
            // if the paired license plate is removed from the server, clear settings
            String pairedLicensePlateNumber = UserSettings.getString("emrm.pairedLicensePlateNumber");
            if (deletedLicensePlates != null && pairedLicensePlateNumber != null) {
                if (deletedLicensePlates.contains(pairedLicensePlateNumber)) {
                    UserSettings.removeSetting("emrm.pairedLicensePlateNumber");
                }
            }
            // new license plates
            for (int i = 0; i < licensePlates.size(); i++) {
                // Saves run after the deletions, so a plate both listed as deleted and sent as LP
                // ends up stored.
                ServiceManager.getInstance().getPersistenceService().save((Vehicle)licensePlates.get(i));
            }

            // Written last, so a failure earlier keeps the previous time and the next request
            // starts from it again.
            UserSettings.setString("emrm.lastLicenseSyncTime", dtm);

            if (callback != null) {
                callback.onRefreshComplete();
            }
        } catch (Exception e) {
            // ServerException is rethrown unchanged; any other failure is logged and reported as
            // the localized refresh error.
            if (e instanceof ServerException) throw (ServerException) e;
            log.error("VehicleListRefreshTask",
                "Error while refreshing the license plate numbers..", e);
            if (callback != null) {
                callback.onRefreshError(Localizer.getInstance().getString(
                    "emrm.vehicle.list.refresh.error"));
            }
        }
    }

    @Override
    protected void writeRequest(OutputStream out) throws IOException {
        XmlTagNode n = new XmlTagNode("MDM2021");
        n.addAttribute("UID", Application.getInstance().getUserSettings().getWorkId());
        n.addAttribute("SN", Application.getInstance().getEngine().getSerialNumber());
        n.addAttribute("DID", Application.getInstance().getEngine().getDeviceId());
        n.addAttribute("LPL", joinLicensePlates());
        // Without a stored sync time, the fixed default given here is sent.
        n.addAttribute("DTM",
            UserSettings.getStringOrDefault("emrm.lastLicenseSyncTime",
                "20010101000000000"));
        if (!StringUtils.isBlank(networkId)) {
            n.addAttribute("NID", networkId);
        }
        n.write(out);
    }

    @Override
    protected void onError(Exception e) throws Exception {
        log.error("VehicleListRefreshTask",
            "Error communicating", e);
        // ServerException goes to the inherited handling; other errors reach only the listener,
        // and nothing is reported when no listener is set.
        if (e instanceof ServerException) {
            super.onError(e);
        } else if (callback != null) {
            callback.onRefreshError(Localizer.getInstance().getString(
                "emrm.vehicle.list.refresh.error"));
        }
    }
}
