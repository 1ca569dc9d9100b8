/*
 * Persists one media capture queued for upload with a form, holding its file path, form and field
 * link, size, notes and chunking state. The constructor derives a chunk size and asks the camera
 * service how many chunks the file splits into. When GPS consent is given, it also stores a
 * GpsStitchData record and requests an immediate fix. The GPS getters and isReadyToSend reload
 * that stitch record by id on each call, so they see changes saved after this message was built.
 * remove deletes the stitch record before the message itself.
 */
package com.brasatix.biz.form;

import com.brasatix.device.AppConfig;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;

import java.util.Date;

public class MultiMediaMessage extends PersistentObject
{
    private static final Logger2 log = Logger2.getLogger("Persistence");

    /**
     * MEDIA_GPS may hold either a GpsStitchData or a plain GpsFix, and the getters below handle
     * both.
     */
    private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();

    static
    {
        fieldDefinitions.put(Integer.toString(0), new Column[] {
                new Column("MULTIMEDIA_TIME", (byte) 5, 1),
                new Column("FORM_VERSION_ID", (byte) 2),
                new Column("FIELD_ID", (byte) 2),
                new Column("FORM_SUBMISSION_TIME", (byte) 5),
                new Column("SEQUENCE", (byte) 2),
                new Column("MEDIA_PATH", (byte) 7),
                new Column("MEDIA_HEIGHT", (byte) 2),
                new Column("MEDIA_WIDTH", (byte) 2),
                new Column("MEDIA_SIZE", (byte) 1),
                new Column("MIME_TYPE", (byte) 7),
                new Column("MEDIA_GPS", (byte) 11),
                new Column("MEDIA_NOTES", (byte) 7),
                new Column("CHUNK_SENT", (byte) 2),
                new Column("LOG_TYPE", (byte) 7),
                new Column("PACKET_COUNT", (byte) 2),
                new Column("WORKER_IDS", (byte) 9),
                new Column("READY_TO_SEND", (byte) 6),
                new Column("CHUNK_SIZE", (byte) 2)
        });
    }

    public static final ObjectType definition = new ObjectType("MultiMediaMessage", fieldDefinitions, MultiMediaMessage.class);

    public MultiMediaMessage()
    {
        super(definition);
    }

    /**
     * MULTIMEDIA_TIME takes the given event time, and READY_TO_SEND starts false, so isReadyToSend
     * reports false until that column is changed.
     */
    public MultiMediaMessage(String mediaPath, Date eventExecutionTime)
    {
        super(definition);

        // When AppConfig.logLevel is below 1, the chunk size in KB comes from the
        // device.max.media.chunk.size setting, default 200; otherwise logLevel itself is used as
        // the KB count.
        int chunkSize = AppConfig.logLevel < 1 ? UserSettings.getInt("device.max.media.chunk.size", 200) : AppConfig.logLevel;
        // Converted to bytes; with the default, 200 * 1024 = 204800, which the next step trims by
        // 204800 % 3 = 2 to 204798.
        chunkSize = chunkSize * 1024;
        // keep the chunk size a multiple of 3
        chunkSize = chunkSize - (chunkSize % 3);

        setValue("MEDIA_PATH", mediaPath);
        setInt("CHUNK_SIZE", chunkSize);
        // The packet count is computed with the same chunk size stored above, so the two must
        // change together.
        setInt("PACKET_COUNT", ServiceManager.getInstance().getCameraService().countChunks(mediaPath, chunkSize));

        setValue("MULTIMEDIA_TIME", eventExecutionTime);
        setValue("READY_TO_SEND", Boolean.FALSE);

        // Only with GPS consent does MEDIA_GPS get a stitch record; without it the column stays
        // unset and every GPS getter returns null.
        if(ServiceManager.getInstance().getGpsService().isConsentOk())
        {
            GpsStitchData gpsStitchData = new GpsStitchData(false, eventExecutionTime);

            setValue("MEDIA_GPS", gpsStitchData);

            // The stitch record is saved on its own so the getters can reload it by its id, and
            // the fix is requested only after the record exists.
            ServiceManager.getInstance().getPersistenceService().save(gpsStitchData);
            ServiceManager.getInstance().getGpsService().requestImmediateFix();
        }

    }

    public void setFormVersionId(int id)
    {
        setInt("FORM_VERSION_ID", id);
    }

    public void setMediaSize(long mediaSize)
    {
        setLong("MEDIA_SIZE", mediaSize);
    }

    public void setWorkerIds(SortableList workerIds)
    {
        setValue("WORKER_IDS", workerIds);
    }

    public void setMimeType(String mimeType)
    {
        setValue("MIME_TYPE", mimeType);
    }

    public void setFormSubmissionTime(Date time)
    {
        setValue("FORM_SUBMISSION_TIME", time);
    }

    /**
     * With a stitch record still stored, both its readiness and READY_TO_SEND must be true; if
     * that record is gone or MEDIA_GPS is not a stitch record, READY_TO_SEND alone decides.
     */
    public boolean isReadyToSend()
    {
        Object mediaGpsFixObj = getValue("MEDIA_GPS");
        if(mediaGpsFixObj != null && mediaGpsFixObj instanceof GpsStitchData)
        {
            GpsStitchData gpsStitchData = (GpsStitchData) mediaGpsFixObj;
            PersistentObject stitchGps = ServiceManager.getInstance().getPersistenceService().load(GpsStitchData.SCHEMA, new Long(gpsStitchData.getId()));

            if(stitchGps != null)
            {
                return ((GpsStitchData) stitchGps).isReadyToSend() && getBoolean("READY_TO_SEND");
            }
        }
        return getBoolean("READY_TO_SEND");
    }

    public int getFormVersionId()
    {
        return getInt("FORM_VERSION_ID");
    }

    public void setFieldId(int id)
    {
        setInt("FIELD_ID", id);

    }

    public void setMediaNotes(String mediaNotes)
    {
        setValue("MEDIA_NOTES", mediaNotes);
    }

    public int getFieldId()
    {
        return getInt("FIELD_ID");
    }

    public void setPacketCount(int packetCount)
    {
        setInt("PACKET_COUNT", packetCount);

    }

    public void setLogType(String logType)
    {
        setValue("LOG_TYPE", logType);
    }

    public int getPacketCount()
    {
        return getInt("PACKET_COUNT");

    }

    public void setSequence(int sequence)
    {
        setInt("SEQUENCE", sequence);
    }

    public Date getFormSubmissionTime()
    {
        return getDate("FORM_SUBMISSION_TIME");
    }

    public void setMediaHeight(int height)
    {
        setInt("MEDIA_HEIGHT", height);
    }

    public Date getMultimediaTime()
    {
        return getDate("MULTIMEDIA_TIME");
    }

    public void setMediaWidth(int width)
    {
        setInt("MEDIA_WIDTH", width);
    }

    public int getSequence()
    {
        return getInt("SEQUENCE");
    }

    public void setChunkSent(int chunkNo)
    {
        setInt("CHUNK_SENT", chunkNo);
    }

    public String getMediaPath()
    {
        return getString("MEDIA_PATH");
    }

    public int getMediaHeight()
    {
        return getInt("MEDIA_HEIGHT");
    }

    public int getMediaWidth()
    {
        return getInt("MEDIA_WIDTH");
    }

    public long getMediaSize()
    {
        return getLong("MEDIA_SIZE");
    }

    public String getMimeType()
    {
        return getString("MIME_TYPE");
    }

    /**
     * Returns the event fix from the freshly loaded stitch record, null when that record is no
     * longer stored, or MEDIA_GPS cast straight to GpsFix otherwise, which is null when the column
     * is unset.
     */
    public GpsFix getMediaGps()
    {
        Object mediaGpsFixObj = getValue("MEDIA_GPS");
        if(mediaGpsFixObj != null && mediaGpsFixObj instanceof GpsStitchData)
        {
            GpsStitchData gpsStitchData = (GpsStitchData) mediaGpsFixObj;
            // The event execution time is turned into a date string only to tag the debug lines
            // below.
            String ets = "" + new Date(new Long(gpsStitchData.getEventExecutionTime()).longValue());

            log.debug("MultiMediaMessage", "Get mediaGPS for media id : " + ets);
            PersistentObject stitchGps = ServiceManager.getInstance().getPersistenceService().load(GpsStitchData.SCHEMA, new Long(gpsStitchData.getId()));

            if(stitchGps != null)
            {
                log.debug("MultiMediaMessage", "GPS stitch data received for media id : " + ets);
                return ((GpsStitchData) stitchGps).getEventGps();
            }
            else
            {
                log.debug("MultiMediaMessage", "GPS stitch data missing for media id : " + ets);
                return null;
            }
        }
        else
        {
            return (GpsFix) mediaGpsFixObj;
        }
    }

    /**
     * Unlike getMediaGps, a MEDIA_GPS value that is not a stitch record yields null here, as does
     * a stitch record that is no longer stored.
     */
    public GpsFix getLastValidGps()
    {
        Object mediaGpsFixObj = getValue("MEDIA_GPS");
        if(mediaGpsFixObj != null && mediaGpsFixObj instanceof GpsStitchData)
        {
            GpsStitchData gpsStitchData = (GpsStitchData) mediaGpsFixObj;
            PersistentObject stitchGps = ServiceManager.getInstance().getPersistenceService().load(GpsStitchData.SCHEMA, new Long(gpsStitchData.getId()));

            if(stitchGps != null)
            {
                return ((GpsStitchData) stitchGps).getLastValidGps();
            }
        }
        return null;
    }

    /**
     * Same lookup as getLastValidGps, returning the stitch record's approximate fix instead.
     */
    public GpsFix getApproxGps()
    {
        Object mediaGpsFixObj = getValue("MEDIA_GPS");
        if(mediaGpsFixObj != null && mediaGpsFixObj instanceof GpsStitchData)
        {
            GpsStitchData gpsStitchData = (GpsStitchData) mediaGpsFixObj;
            PersistentObject stitchGps = ServiceManager.getInstance().getPersistenceService().load(GpsStitchData.SCHEMA, new Long(gpsStitchData.getId()));

            if(stitchGps != null)
            {
                return ((GpsStitchData) stitchGps).getApproxGps();
            }
        }
        return null;
    }

    public String getMediaNotes()
    {
        return getString("MEDIA_NOTES");
    }

    /**
     * Defaults to 0 when no chunk has been recorded yet.
     */
    public int getChunkSent()
    {
        return getIntOr("CHUNK_SENT", 0);
    }

    public String getLogType()
    {
        return getString("LOG_TYPE");
    }

    /**
     * Each WORKER_IDS entry must be a String holding a decimal int, since it is cast and parsed; a
     * non-numeric entry throws NumberFormatException. A null or empty list gives null, not an
     * empty array.
     */
    public int[] getWorkerIds()
    {
        SortableList workerIdsList = (SortableList) getValue("WORKER_IDS");

        if(workerIdsList != null && workerIdsList.size() != 0)
        {
            int[] workerIds = new int[workerIdsList.size()];
            for(int i = 0; i < workerIdsList.size(); i++)
            {
                workerIds[i] = Integer.parseInt((String) workerIdsList.get(i));
            }
            return workerIds;
        }
        else
        {
            return null;
        }
    }

    public int getChunkSize()
    {
        return getInt("CHUNK_SIZE");
    }
    
    /**
     * Debug dump of most columns; MIME type, dimensions, packet count and GPS are not included.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("MultiMedia Message :- ").append("\n");
        sb.append("FORM_VERSION_ID : ").append(getInt("FORM_VERSION_ID")).append("\n");
        sb.append("FIELD_ID : ").append(getInt("FIELD_ID")).append("\n");
        sb.append("FORM_SUBMISSION_TIME : ").append(getDate("FORM_SUBMISSION_TIME")).append("\n");
        sb.append("MULTIMEDIA_TIME : ").append(getDate("MULTIMEDIA_TIME")).append("\n");
        sb.append("SEQUENCE : ").append(getInt("SEQUENCE")).append("\n");
        sb.append("MEDIA_PATH : ").append(getString("MEDIA_PATH")).append("\n");
        sb.append("MEDIA_NOTES : ").append(getString("MEDIA_NOTES")).append("\n");
        sb.append("CHUNK_SENT : ").append(getInt("CHUNK_SENT")).append("\n");
        sb.append("LOG_TYPE : ").append(getString("LOG_TYPE")).append("\n");
        sb.append("WORKER_IDS : ").append(getValue("WORKER_IDS")).append("\n");
        sb.append("READY_TO_SEND : ").append(getBoolean("READY_TO_SEND")).append("\n");
        sb.append("CHUNK_SIZE : ").append(getInt("CHUNK_SIZE")).append("\n");
        sb.append("MEDIA_SIZE : ").append(getInt("MEDIA_SIZE")).append("\n");
        return sb.toString();
    }

    /**
     * The stitch record is read from MEDIA_GPS and removed first, then this row.
     */
    public void remove()
    {
        Object mediaGpsFixObj = getValue("MEDIA_GPS");
        if(mediaGpsFixObj != null && mediaGpsFixObj instanceof GpsStitchData)
        {
            GpsStitchData gpsStitchData = (GpsStitchData) mediaGpsFixObj;
            ServiceManager.getInstance().getPersistenceService().remove(gpsStitchData);
        }
        ServiceManager.getInstance().getPersistenceService().remove(this);
    }

}
