package com.brasatix.device.system;

import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.device.Application;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.CompositeTask;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

/**
 * This class is used for Shutting down the Application. This will 
 * create a set of task required to shutdown
 * 
 * If sendFinalStatus = true, then a final clock out event is queued.
 * Pending data is then sent to the remote server for at most two minutes.
 * 
 * After that the remaining shutdown tasks are executed.
 */

public class ShutdownTask extends CompositeTask {


	private static final Logger2 log = Logger2.getLogger("UIInfo");

		/** send final status upon exit?*/
		private boolean sendFinalStatus = true;
		
		/**
		 * Constructs a new <code>ShutdownTask</code>. 
		 * @param sendFinalStatus <code>true</code> if final status needs to be sent to server.
		 * @param shutDownType the shutdown type to store, ignored if blank
		 */		
		public ShutdownTask(boolean sendFinalStatus, String shutDownType) {
			super("Shutting Down Application");
			this.sendFinalStatus = sendFinalStatus;
			
			// add all stop tasks from services
			addAll(ServiceManager.getInstance().getStopTasks());
			
			// disable motion detection
			addTask(new DisableMotionDetectionTask());
			
			// exit application
			addTask(new ExitTask());

			log.debug("ShutdownTask", "App Shutdown type is : " + shutDownType);

			if(!StringUtils.isBlank(shutDownType))
			{
				UserSettings.setString("device.shutdown.type", shutDownType);
			}
		}
		
		
		
		@Override
		protected void doWork() {
			
			try
			{
				
				log.error("ShutdownTask", "Shutdown Task Process : 1");
				
				setMessage("Preparing Comm Queue");

				CommunicationService service = ServiceManager.getInstance().getCommunicationService();

				log.error("ShutdownTask", "Shutdown Task Process : 2");

				if (sendFinalStatus) {
								
					log.error("ShutdownTask", "Shutdown Task Process : 3");

		        	//	Create the submit event request for clocking out the device
		        	GpsStitchData data = null;
		        	Date collectionTime= new Date(); 
		        	if(ServiceManager.getInstance().getGpsService().isGpsEnabled())
		        	{
		        		data = new GpsStitchData(true, collectionTime);
		        	    if(ServiceManager.getInstance().getGpsService() != null && ServiceManager.getInstance().getGpsService().getLastValidFix() != null)
		        	    {
		        	    	GpsFix lastValidGps = ServiceManager.getInstance().getGpsService().getLastValidFix();
		        	    	if(lastValidGps != null && lastValidGps.getAge() <= UserSettings.getInt("device.gps.age",15)*1000)
		        	    	{
		        	    		data.setEventGps(lastValidGps);
		        	    	}
		        	    	else
		        	    	{
		        	    		data.setLastValidGps(ServiceManager.getInstance().getGpsService().getLastValidFix());
		        	    		data.setApproxGps(ServiceManager.getInstance().getGpsService().getLastBadFix());
		        	    	}
		        	    }
		        		
		        	}

					log.error("ShutdownTask", "Shutdown Task Process : 4");

	        		service.queueTask(new SubmitEventRequest(null, collectionTime, TimecardActionManager.getInstance().getAction(5), null, data) {
	        			
	        		    /** does not need its own request in persistent store */ 
	        			@Override
			        	public boolean requiresPersistence()
			        	{        		
			        		return false;
			        	}
	        		});

					log.error("ShutdownTask", "Shutdown Task Process : 5");
				}
				
				service.stop();

				log.error("ShutdownTask", "Shutdown Task Process : 6");

				/* Try Sending Data for Max 2 minutes otherwise force shutdown.. */
				int loopCount = 0;
				while (service.getMessageQueueSize() > 0
						&& service.isNetworkAvailable() && (loopCount*5000) < 120000) {

					try
					{

						log.error("ShutdownTask", "Shutdown Task Process : 7 - Loop Count : " + loopCount);

						// wait 5 seconds between send attempts
						if (loopCount > 0) {
							try
							{
								log.error("ShutdownTask", "Shutdown Task Process : Waiting 8 - Loop Count : " + loopCount);
								synchronized(this){
									this.wait(5000);
								}
							}
							catch(Exception ie)
							{}
							log.error("ShutdownTask", "Shutdown Task Process : Wait Over 8 - Loop Count : " + loopCount);
						}

						log.error("ShutdownTask", "Shutdown Task Process : Start Sending Data. 9 - Loop Count : " + loopCount);
						// mark the last send time while the data is sent
						if(ServiceManager.getInstance().getCommunicationWatcherService() != null)
							ServiceManager.getInstance().getCommunicationWatcherService().startWatch(new Date());
						service.markGpsPending();
						service.getProcessingTask().execute();
						if(ServiceManager.getInstance().getCommunicationWatcherService() != null)
							ServiceManager.getInstance().getCommunicationWatcherService().stopWatch();

						log.error("ShutdownTask", "Shutdown Task Process : Send Data. 10 - Loop Count : " + loopCount);
					}
					catch(Exception e)
					{
						log.error("ShutdownTask", "Exception while shutting down ", e);
						break;
					}					

					loopCount++;
				}						

			} catch (Exception e) {
				log.error("ShutdownTask", "Exception while shutting down 1.", e);
			}
			
			//hook to record any session duration.
			Application.getInstance().recordSessionDuration();

			log.error("ShutdownTask", "Shutdown Task Process : 11");

			for (currentIndex=0; currentIndex<tasks.size(); currentIndex++)
				try {

					Task task = (Task)tasks.get(currentIndex);
					
					log.error("ShutdownTask", "Shutdown Task Process : 12 : TaskCount : " + tasks.size() + "CurrentTask Index : " + currentIndex + " Task : " + task.getName() + "  " + task.getMessage());

					task.execute();

					log.error("ShutdownTask", "Shutdown Task Process : 13 Executed.");
					
				} catch (Exception e) {
					
					log.error("ShutdownTask", "Exception while shutting down 2.", e);
				}
		}
}
