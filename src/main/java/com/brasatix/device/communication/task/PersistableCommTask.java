/*
 * Base for network tasks that can be stored as dispatch messages and rebuilt later. serialize
 * writes a subclass's state through writeState into a DispatchMessage keyed by the request tag.
 * create reads the stored type, picks the subclass for its request ID and hydrates it through
 * readState. If the message came from an older database version, create rewrites it in the current
 * format. When the reply arrives, parseResponse removes the stored message and tells the
 * communication service to move past the queued task.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.auth.LoginCommTask2;
import com.brasatix.biz.mileage.TripSyncTask;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public abstract class PersistableCommTask extends NetworkTask
{
    /**
     * Stored record this task was rebuilt from or serialized into. It is null for a task that has
     * not been serialized, and parseResponse cleans up only when it is set.
     */
    protected DispatchMessage message;
    protected GpsStitchData state;

    public PersistableCommTask(String name, String requestTag, String replyTag)
    {
        super(name, requestTag, replyTag);
    }

    public PersistableCommTask(String name, String requestTag, String replyTag, DispatchMessage msg)
    {
        super(name, requestTag, replyTag);
        this.message = msg;
    }

    public PersistableCommTask(String name, String requestTag, String replyTag, Date timestamp)
    {
        super(name, requestTag, replyTag, timestamp);
    }

    public static PersistableCommTask create(DispatchMessage msg)
    {
        PersistableCommTask task = null;
        String id = msg.getMessageType();
        
        int dbVersion = 24;
        boolean migrationRequired = false;
        
        // Types look like "MDM2039<X>23". The part before the marker is the request ID and the
        // number after it is the database version the state was written with. That example needs
        // migration, while "MDM2039<X>24" does not.
        if (id.indexOf("<X>") != -1)
        {
            id = id.substring(0, msg.getMessageType().indexOf("<X>"));
            dbVersion = Integer.parseInt(msg.getMessageType().substring(msg.getMessageType().indexOf("<X>") + "<X>".length(), msg.getMessageType().length()));
            
            log.debug("PersistableCommTask","Msg ID is : "+id+"  Version: "+dbVersion);
            
            if(dbVersion != 24)
            {
                log.debug("PersistableCommTask","Some old unprocessed present with DB Version : "+dbVersion+"  ID: "+id);
                migrationRequired = true;
            }
            else            
                dbVersion = 24;
        }
        else
        {
            // Without the marker, the version comes from the stored old-version setting with
            // default 24, and migration is needed only when that setting exists.
            dbVersion = UserSettings.getInt("XORA_DB_VERSION_OLD", 24);
            migrationRequired = (String) UserSettings.getString("XORA_DB_VERSION_OLD") != null;
        }
        

        // An unrecognised ID leaves task null, so create returns null and no state is read.
        if("MDM2000".equals(id)) task = new LoginCommTask2(msg);
        else if ("MDM1016".equals(id)) task = new DeviceStatusTask(msg);
        else if("MDM1013".equals(id)) task = new SubmitEventRequest(msg);
        else if("MDM2012".equals(id)) task = new CreateJobTask(msg);
        else if("MDM2039".equals(id)) task = new NotificationAckTask(msg);
        else if("MDM2027".equals(id)) task = new CascadeListSyncTask(msg);
        else if("MDM2017".equals(id)) task = new ConfigDownloadTask(msg);
        else if("MDM2023".equals(id)) task = new VehiclePairTask(msg);
        else if("MDM2037".equals(id)) task = new FcmRegistrationTask(msg);
        else if("MDM2041".equals(id)) task = new DeviceEventTask(msg);
        else if("MDM2043".equals(id)) task = new SubmitInvoiceRequest(msg);
        else if("MDM2055".equals(id)) task = new TripSyncTask(msg);

        if(task != null)
        {
            //If the DB has been upgraded then we would like to upgrade all the messages pending in DispatchMessage
            task.hydrate(dbVersion, migrationRequired, id);
        }
        return task;
    }

    private void hydrate(int dbVersion, boolean needMigration, String id)
    {
        if (message != null)
        {
            ByteArrayInputStream bin = new ByteArrayInputStream((byte[]) message.getValue("DATA"));
            DataInputStream din = new DataInputStream(bin);

            try
            {
                readState(din, dbVersion);
            }
            catch (Exception e)
            {
                // A read failure is logged and leaves the task with partial state, so the stored
                // message is not rewritten from it.
                log.error("PersistableCommTask","Unable to hydrate data", e);
                // Skipping migration keeps the stored bytes intact instead of overwriting them
                // with whatever partial state was read.
                needMigration = false;
            }
        }
        
         if(needMigration)
         {
             // The current state is written out again as a new message that keeps the stored ID
             // and is tagged with version 24 before saving.
             int dateBaseId = message.getInt("ID");
             log.debug("PersistableCommTask", "Message Need to be updated : "+dateBaseId+"  MessageID : "+id);
             // Clearing message makes serialize build a fresh message from writeState instead of
             // returning the old one.
             message = null;
             
             message = serialize();
             message.setInt("ID", dateBaseId);              
             message.setValue("MESSAGE_TYPE_ID",id+"<X>24");
             ServiceManager.getInstance().getPersistenceService().save(message);
         }
    }
    
    protected abstract void readState(DataInputStream din, int version) throws IOException;

    protected abstract void writeState(DataOutputStream dout) throws IOException;

    protected void parseResponse(InputStream in) throws IOException
    {
        if (message != null)
        {
            ServiceManager.getInstance().getPersistenceService().remove(message);
            ServiceManager.getInstance().getCommunicationService().skipQueuedTask();
        }
    }

    public abstract boolean requiresPersistence();

    public DispatchMessage serialize()
    {
        try
        {
            // The message is built only once. Later calls return that same message even if the
            // task's state has changed since.
            if (message == null)
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);

                writeState(dout);
                message = new DispatchMessage(rootTag, timestamp, bout.toByteArray());
            }

            return message;
        }
        catch (Exception e)
        {
            log.warn("PersistableCommTask","Unable to serialize data", e);
            // A writeState failure is logged and yields null rather than an exception.
            return null;
        }
    }
    
    public GpsStitchData getState()
    {
        return state;
    }
    
    public boolean refreshState()
    {
        // Only a state that is not yet ready is reloaded by its ID from persistence, and the
        // reloaded flag is returned. With no state, or with a state already ready, the result is
        // true.
        if(state != null && !state.isReadyToSend())
        { 
            state = (GpsStitchData) ServiceManager.getInstance().getPersistenceService().load(GpsStitchData.SCHEMA, new Long(state.getId()));
            return state.isReadyToSend();
        }
        return true;
    }

}
