/*
 * Uploads stored GPS fixes to the server in batches as XML and deletes the sent fixes once a reply
 * is parsed. writeRequest takes a batch from GpsService.getFixesForDatagram into the records field
 * and writes an MDM2014 element with user and device attributes, one GPS element per fix under
 * GPSINFO and, by setting, device info. parseResponse reads the reply's attributes, forwards sync
 * and gps notifications when flagged, then removes every fix in records from persistence, so it
 * relies on writeRequest having filled records. doWork repeats the base network exchange while
 * saved fixes remain.
 */
package com.brasatix.device.gps;

import com.brasatix.device.Application;
import com.brasatix.device.communication.task.NetworkTask;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;
import com.brasatix.device.notification.Notification2;
import com.brasatix.device.notification.NotificationService;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class GpsUploadTask extends NetworkTask {
    private static final Logger2 logger = Logger2.getLogger("NetworkIO");
    private SortableList records;

    public GpsUploadTask() {
        super("Uploading Gps", "MDM2014", "MDM18");
    }

    public static XmlTagNode toMessage(GpsFix rd) {
        return toMessageWithType(rd, "GPS");
    }

    /**
     * The tag name is the caller's type; the attributes are the same for every type, and the speed
     * unit is always written as kmh.
     */
    public static XmlTagNode toMessageWithType(GpsFix rd, String type) {
        XmlTagNode node = new XmlTagNode(type);

        node.addAttribute("DTM", DateUtils2.toCompactString(rd.getDate("TIME_STAMP")));
        node.addAttribute("CLAT", rd.getDouble("LATITUDE"));
        node.addAttribute("CLON", rd.getDouble("LONGITUDE"));
        node.addAttribute("CS", rd.getInt("STATUS_CODE"));
        node.addAttribute("DIR", rd.getInt("DIRECTION"));
        node.addAttribute("SPD", rd.getInt("SPEED"));
        node.addAttribute("DU", "kmh");
        node.addAttribute("A", rd.getInt("HORIZONTAL_ACCURACY"));

        return node;
    }

    @Override
    protected void parseResponse(InputStream is) {
        XmlReader node = readResponse(is);
        EnumerableHashMap map = node.getAttributes();

        // When FSS is affirmative, FSSNI is parsed into a notification; if that gives null, a bare
        // one with protocol 1 is used. Either way its header is set to sync before it goes to the
        // notification service, which is skipped if absent.
        String fss = (String)map.get("FSS");
        if (isAffirmative(fss)) {
            String fssni = (String)map.get("FSSNI");
            Notification2 fssir = NotificationService.parseHeaderMessage(fssni);
            if (fssir == null) {
                fssir = new Notification2();
                fssir.setProtocol(1);
            }
            fssir.setHeader("sync");
            if (ServiceManager.getInstance().getNotificationService() != null) ServiceManager.getInstance().getNotificationService().accept(fssir);
        }

        // Same handling for FGPS and FGPSNI, with header gps.
        String fgps = (String)map.get("FGPS");
        if (isAffirmative(fgps)) {
            String fgpsni = (String)map.get("FGPSNI");
            Notification2 fgpsir = NotificationService.parseHeaderMessage(fgpsni);
            if (fgpsir == null) {
                fgpsir = new Notification2();
                fgpsir.setProtocol(1);
            }
            fgpsir.setHeader("gps");
            if (ServiceManager.getInstance().getNotificationService() != null) ServiceManager.getInstance().getNotificationService().accept(fgpsir);
        }

        // Deletes exactly the batch written by writeRequest, not fixes saved after it was taken.
        for (int i=0; i<records.size(); i++) {
            GpsFix rd = (GpsFix)records.get(i);
            if (logger.isLoggable(2) ) {
                logger.debug("GpsUploadTask", "GpsUploadAck: deleting GPS fix, timestamp=" +DateUtils2.toDisplayString(rd.getDate("TIME_STAMP")));
            }
            ServiceManager.getInstance().getPersistenceService().remove(rd);
        }
    }

    @Override
    public void writeRequest(OutputStream os) throws IOException {
        logger.info("GpsUploadTask", "Building GpsUploadTask");

        records = ServiceManager.getInstance().getGpsService().getFixesForDatagram();

        XmlTagNode node = new XmlTagNode("MDM2014");
        node.addAttribute("U", Application.getInstance().getUserSettings().getWorkId());
        node.addAttribute("DID", Application.getInstance().getEngine().getDeviceId());
        node.addAttribute("DMNAME", ServiceManager.getInstance().getPhoneService().getDeviceModel());
        node.addAttribute("DTM", DateUtils2.toCompactString(new Date()));
        node.addAttribute("NEG", "1");

        XmlTagNode gi = new XmlTagNode("GPSINFO");

        logger.debug("GpsUploadTask", "marshal: marshalling "+records.size()+" points");
        for (int i=0; i<records.size(); i++) {
            GpsFix rd = (GpsFix)records.get(i);
            gi.addChild(toMessage(rd));
        }

        node.addChild(gi);

        // Device info is added unless device.upload.additional.info is set false; it defaults to
        // true.
        if (UserSettings.getBoolean("device.upload.additional.info", true)) {
            node.addChild(buildDeviceInfoRequest());
        }
        node.write(os);
    }

    @Override
    public void doWork() throws IOException{
        // Each pass sends one batch; the loop stops only when getSavedFixCount reports zero, so it
        // depends on each response's deletions lowering that count. An IOException from
        // super.doWork ends the loop.
        while(GpsService.getSavedFixCount()>0){
            super.doWork();
        }
    }
}
