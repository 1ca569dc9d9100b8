/*
 * Stores, for a trip's client id, the id the server gave that trip, where -1 means none yet.
 * cleanupAll loads every record and passes each one to deleteIfOrphaned. That method deletes a
 * record only when it has a positive server id and no trip with its client id can be loaded any
 * more.
 */
package com.brasatix.biz.mileage;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;

public class TripMetaData extends PersistentObject{
	private static final EnumerableHashMap cache = new EnumerableHashMap();
	
	public static final ObjectType META_DATA;
	
	static{
		// Registers both columns under key 0 before META_DATA is built from this map.
		cache.put(Integer.toString(0), new Column[] {new Column("CLIENT_ID", (byte) 2, 1), new Column("SERVER_ID", (byte) 2)});
		
		META_DATA = new ObjectType("TripMetaData", cache, TripMetaData.class);
	}
	
	public TripMetaData(){
		super(META_DATA);
	}
	
	public TripMetaData(int clientId){
		super(META_DATA);
		this.setInt("CLIENT_ID", clientId);
		// A new record starts with server id -1, which deleteIfOrphaned never deletes.
		this.setInt("SERVER_ID", -1);
	}
	
	public static void cleanupAll() {
		Logger2.getLogger("Persistence").info("TripMetaData", "TripMetaData cleanup started..");
		SortableList metaDataList = ServiceManager.getInstance().getPersistenceService().queryAll(META_DATA);
		
		for (int i =0; i < metaDataList.size(); i++){
			TripMetaData metaData = (TripMetaData)metaDataList.get(i);
			metaData.deleteIfOrphaned();
		}
		Logger2.getLogger("Persistence").info("TripMetaData", "TripMetaData cleanup ended..");
	}
	
	public int getClientId(){
		return this.getInt("CLIENT_ID");
	}
	
	public void setServerId(int server_id){
		this.setInt("SERVER_ID", server_id);
	}
	
	public int getServerId(){
		// A record with no stored server id reads as -1.
		return this.getIntOr("SERVER_ID", -1);
	}
	
	public void deleteIfOrphaned(){
		// Records with a server id of 0 or -1 are kept even when their trip is gone; the delete
		// itself looks up the record by client id.
		if(this.getServerId() > 0 && ServiceManager.getInstance().getPersistenceService().load(Trip.tripType, new Integer(this.getClientId())) == null){
			ServiceManager.getInstance().getPersistenceService().deleteObject(META_DATA, new Integer(getClientId()));
			Logger2.getLogger("Persistence").info("TripMetaData", "TripMetaData delete : TripMetaData Deleted : clientTripId : "+ this.getClientId() +"" +
					" , serverId is : "+ this.getServerId()+" , associated trip is deleted.");
		}else{
			Logger2.getLogger("Persistence").info("TripMetaData", "TripMetaData delete : TripMetaData Deleted : clientTripId : "+ this.getClientId() +"" +
					" , serverId is : "+ this.getServerId()+" , associated trip is not deleted.");
		}
	}
}
