/*
 * Builds the deactivation sequence in the constructor and runs it as a composite task. It adds a
 * submit request with event code 40's sibling code 29, then a clock-out request using timecard
 * action 5 but only when user settings are locked, and finally the auth-package
 * DeactivateDeviceTask. Both submit requests ignore errors, skip the persistent store and show
 * "Logging out..." as their name.
 */
package com.brasatix.device.system;


import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.device.Application;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.CompositeTask;

import java.util.Date;

public class DeactivateDeviceTask extends CompositeTask 
{
	public DeactivateDeviceTask() 
	{
		super("Deactivating Device");
		addTask(new SubmitEventRequest(new Date(), 29, null) {
			@Override
			protected void onError(Exception err) {
				// errors are ignored
			}
			
			/** does not need its own request in persistent store */
			@Override
			public boolean requiresPersistence()
			{
				return false;
			}
			
			@Override
			public String getName()
			{
				return "Logging out...";
			}
		});
		
		// Clock out all only when a user is logged in
		if (Application.getInstance().getUserSettings().isLocked()) { 
			GpsStitchData data = null;
	    	// GPS stitch data is built only when GPS is enabled; otherwise the clock-out request
	    	// gets null data.
	    	if(ServiceManager.getInstance().getGpsService().isGpsEnabled())
	    	{
	    		Date collectionTime = new Date();
	    		data = new GpsStitchData(true, collectionTime);
	    	    // The last valid and last bad fixes are attached only when a valid fix exists.
	    	    if(ServiceManager.getInstance().getGpsService() != null && ServiceManager.getInstance().getGpsService().getLastValidFix() != null)
	    	    {
	    	    	data.setLastValidGps(ServiceManager.getInstance().getGpsService().getLastValidFix());
	    	    	data.setApproxGps(ServiceManager.getInstance().getGpsService().getLastBadFix());
	    	    }
	    		
	    	}
	    	
			addTask(new SubmitEventRequest(null, new Date(), TimecardActionManager.getInstance().getAction(5), null, data) {
				@Override
				protected void onError(Exception err) {
					// errors are ignored
				}
				
				/** does not need its own request in persistent store */
				@Override
				public boolean requiresPersistence()
				{
					return false;
				}
				

				@Override
				public String getName()
				{
					return "Logging out...";
				}
			});
			
		}
		// The fully qualified name is needed because the auth package class has the same simple
		// name as this one.
		addTask(new com.brasatix.biz.auth.DeactivateDeviceTask());
	}
}
