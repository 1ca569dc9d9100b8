/*
 * Stores the pairing between a client job id and a server job id, each with a reference number, as
 * a "DeviceJobMetaData" record keyed by the client job id. A new reference has server id -1 and an
 * empty server reference until set. cleanup loads every record and deletes those that have a
 * server id but whose client job no longer loads from the job table, logging each decision.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;

public class JobReference extends PersistentObject
{   
    /**
     * There is only one layout, stored under key "0".
     */
    private static final int VERSION_MAX = 0;
    private static final EnumerableHashMap COLUMNS = new EnumerableHashMap();
    public static final ObjectType TYPE;
    
    static
    {
        // column type codes: 2 int, 7 string
        Column[] c1 = 
       {
           new Column("CLIENT_JOB_ID", (byte) 2, 1), //Client Job Id
           new Column("SERVER_JOB_ID", (byte) 2), //Server Job Id
           new Column("CLIENT_REFERENCE_NUMBER", (byte) 7), //Client Reference Number
           new Column("SERVER_REFERENCE_NUMBER", (byte) 7) //Server Reference Number
       };
       COLUMNS.put(Integer.toString(VERSION_MAX), c1);

       TYPE = new ObjectType("DeviceJobMetaData", COLUMNS, JobReference.class);
    }  

    public JobReference()
    {
        super(TYPE);
    }           

    public int getClientJobId()
    {
        return getInt("CLIENT_JOB_ID");
    }           
    
    public int getServerJobId()
    {
        return getInt("SERVER_JOB_ID");
    }           
    
    /**
     * Server fields start as -1 and "", which deleteIfOrphaned's positive-id check treats as no
     * server job yet.
     */
    public JobReference(int clientJobId, String referenceNumber)
    {
        super(TYPE);

        setInt("CLIENT_JOB_ID", clientJobId);
        setInt("SERVER_JOB_ID", -1);
        setValue("CLIENT_REFERENCE_NUMBER", referenceNumber);
        setValue("SERVER_REFERENCE_NUMBER", "");
    }

    /**
     * Removes the metaData records that have a server id and whose job no longer exists.
     */
    public static void cleanup()
    {
    	Logger2.getLogger("Persistence").info("DeviceJobMetaData", "DeviceJobMetaData cleanup started..");

    	// Works on a snapshot of all records, so deleting inside the loop does not shift the list
    	// being walked.
    	SortableList metas = ServiceManager.getInstance().getPersistenceService().queryAll(TYPE);
        for (int i = 0; i < metas.size(); i++)
        {
        	((JobReference)metas.get(i)).deleteIfOrphaned();
        }
        
        Logger2.getLogger("Persistence").info("DeviceJobMetaData", "DeviceJobMetaData cleanup ended..");
    }           
    
    private void deleteIfOrphaned()
    {
    	// Both conditions are needed: a record with server id -1 or 0 is kept even if its job is
    	// gone. Deletion uses the client job id as the key, the same value used for the job
    	// lookup.
    	if (getServerJobId() > 0  && (ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, new Integer(getClientJobId())) == null))
    	{
			ServiceManager.getInstance().getPersistenceService().deleteObject(TYPE, new Integer(getClientJobId()));
			Logger2.getLogger("Persistence").info("DeviceJobMetaData", 
					"DeviceJobMetaData delete : JobMetaData Deleted : clientJobId : " + getClientJobId() + " , serverId is : "+ getServerJobId() + " , associated job is deleted." );    	
		}
		else
		{
			// Reached when the server id is not positive or the job still exists; the job is
			// loaded again here only to log whether it is missing.
			Logger2.getLogger("Persistence").info("DeviceJobMetaData", 
					"DeviceJobMetaData delete : JobMetaData Deleted : clientJobId : " + getClientJobId() + " , serverId is : "+ getServerJobId() + " , associated job is not deleted. Is job null? : "+ (ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, new Integer(getClientJobId())) == null) );
		}
    }    
}
