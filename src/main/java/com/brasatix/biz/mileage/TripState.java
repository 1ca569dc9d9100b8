/*
 * Keeps the mileage trip's started flag and its unsaved GPS miles text in user settings, and tears
 * down a finished trip. endTrip deletes the stitched GPS record tied to the trip start time,
 * resets the GPS service's trip miles, removes the trip metadata, the job id setting and the
 * started flag, clears saved trip screen data when it is flagged as saved, and deletes the trip.
 */
package com.brasatix.biz.mileage;

import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.system.service.ServiceManager;

public class TripState {
	public static void setTripStarted(boolean isStarted){
		UserSettings.setBoolean("mileage.trip.started", isStarted);
	}
	
	public static boolean isTripStarted(){
		return UserSettings.getBoolean("mileage.trip.started", false);
	}
	
	public static void clearTripStarted(){
		UserSettings.removeSetting("mileage.trip.started");
	}
	
	public static void setUnsavedGpsMiles(String miles){
		UserSettings.setString("mileage.trip.unsaved.gps.miles", miles);
	}
	
	/**
	 * Returns defaultMiles when nothing has been stored or after clearUnsavedGpsMiles.
	 */
	public static String getUnsavedGpsMiles(String defaultMiles){
		return UserSettings.getStringOrDefault("mileage.trip.unsaved.gps.miles", defaultMiles);
	}
	
	public static void clearUnsavedGpsMiles(){
		UserSettings.removeSetting("mileage.trip.unsaved.gps.miles");
	}
	
	public static void endTrip(Trip trip){
		// Matches GPS stitch records on EVENT_EXECUTION_TIME against the trip start time; only the
		// first record returned is deleted, so any further matches remain.
		SortableList list = ServiceManager.getInstance().getPersistenceService().query(GpsStitchData.SCHEMA, new RecordCondition("EVENT_EXECUTION_TIME", 1, trip.getStartTime()));
		GpsStitchData gpsStitch=null;
		if (null != list && list.size() > 0){
			gpsStitch= (GpsStitchData) list.get(0);
			gpsStitch.deleteById(gpsStitch.getId());
		}	
		ServiceManager.getInstance().getGpsService().resetTripMiles();
		
		ServiceManager.getInstance().getPersistenceService().deleteObject(TripMetaData.META_DATA, Integer.valueOf(trip.getClientId()));
		UserSettings.removeSetting("mileage.trip.job.id");
		clearTripStarted();
		if(UserSettings.getBoolean("trip.screen.data.saved", false)){
			clearSavedScreenData();
		}
		// The trip is deleted only after the steps above have used its start time and client id.
		trip.deleteTrip(trip.getClientId());
	}
	
	private static void clearSavedScreenData(){
		 
        UserSettings.removeSetting("trip.screen.data.saved");
        UserSettings.removeSetting("trip.screen.data.odo");    
        // The image path is read before its setting is removed so the stored media can be deleted;
        // a blank path skips both.
        if(!StringUtils.isBlank(UserSettings.getString("trip.screen.data.imagepath"))){
        	ServiceManager.getInstance().getCameraService().deleteMedia(UserSettings.getString("trip.screen.data.imagepath"));
        	UserSettings.removeSetting("trip.screen.data.imagepath");
        }
        UserSettings.removeSetting("trip.screen.data.expense");
        UserSettings.removeSetting("trip.screen.data.notes");
       
	}
	
}
