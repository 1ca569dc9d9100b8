/*
 * Attaches a GPS fix to each stored GpsStitchData record that is not yet ready to send, then saves
 * it as ready and wakes the communication service. doWork, run by the ThreadedService base, counts
 * pending records, calls waitForGps to capture the last valid fix before a forced collection and
 * the fixes after it, and passes each record to stitch. onFixResult, registered as a GpsService
 * listener between start and stop, stores the result code and wakes the waiting thread through
 * stitchLock. The fields lastGps, nextGps, fallbackGps and resultCode carry state between these
 * steps, so waitForGps must run before stitch.
 */
package com.brasatix.device.gps;

import com.brasatix.biz.mileage.TripState;
import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.ThreadedService;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class GpsStitchService extends ThreadedService implements GpsService.FixListener{
	
	private static final Logger2 logger = Logger2.getLogger("GPSInfo");
	
	/**
	 * Shared monitor: waitForGps waits on it and onFixResult notifies it. Being static, every
	 * instance uses the same one.
	 */
	private static final Object stitchLock = new Object();

	GpsFix lastGps;
	GpsFix nextGps;
	GpsFix fallbackGps;
	
	/**
	 * Last code from onFixResult: -4 makes stitch skip fix selection, and -4 or 117 make doWork
	 * skip the extra wait.
	 */
	int resultCode;
	
	@Override
	public void stop() {
		ServiceManager.getInstance().getGpsService().removeListener(this);
		super.stop();
	}
	
	public GpsStitchService(String name) {
		super(name);
	}
	
	private void stitch(GpsStitchData record){
		
		logger.debug("GpsStitchService","Start Data Process");
		
		if(resultCode != -4){
			
			// GPS is stopped after the stitch only when it runs for the stitch alone, not when
			// ServiceManager started it for polling or a trip.
			boolean stopGps = !UserSettings.getBoolean("device.gpspolling", false) && !TripState.isTripStarted();
			boolean lastIsGood = false;
			boolean nextIsGood = false;
			long lastDiff  = -1;
			long nextDiff = -1;
			
			// lastDiff is how long before the event the last fix was taken. The limit setting is
			// in seconds, default 180, so 180000 ms. Example: event at 1,000,000 and fix at
			// 900,000 give 100,000, which is good. Only an upper bound is checked.
			if (lastGps!=null) {
				lastDiff = record.getEventExecutionTime() - lastGps.getTimeStamp();
				lastIsGood = (lastDiff <  UserSettings.getInt("device.gps.max.stitch.time.past", 180) * 1000);
				logger.debug("GpsStitchService","Last GPS is not null...."+lastIsGood);
			}

			// A next fix equal to lastGps means no new fix arrived, so it is not considered and
			// nextIsGood stays false.
			if (nextGps!=null && !nextGps.equals(lastGps)) {
				nextDiff = nextGps.getTimeStamp() - record.getEventExecutionTime();
				nextIsGood = (nextDiff < UserSettings.getInt("device.gps.max.stitch.time.future", 180) * 1000);
				logger.debug("GpsStitchService","Future GPS is not null "+nextIsGood);
			}
			
			// With both good the closer fix wins, ties going to the next one: lastDiff 100,000 and
			// nextDiff 40,000 pick nextGps.
			if (lastIsGood && nextIsGood) {
				logger.debug("GpsStitchService","Both gps is good");
				record.setEventGps(nextDiff <= lastDiff ? nextGps : lastGps);
				if (stopGps) ServiceManager.getInstance().getGpsService().stop();
			} else if (!lastIsGood) {
				if (nextIsGood) {
					logger.debug("GpsStitchService","future GPS is good");
					record.setEventGps(nextGps);
					if (stopGps) ServiceManager.getInstance().getGpsService().stop();
				} else {
					// With neither fix usable the record gets no event fix, only the last valid
					// fix and the last bad fix as approximations, and GPS is left running.
					logger.debug("GpsStitchService","None of the GPS points is good");
					record.setLastValidGps(lastGps);
					record.setApproxGps(fallbackGps);
				}
			} else {
				logger.debug("GpsStitchService","Last GPS is good");
				record.setEventGps(lastGps);
				if (stopGps) ServiceManager.getInstance().getGpsService().stop();
			}
		}else{
			logger.error("GpsStitchService","GPS is restricted, no stitching will happen...");
		}

		// Records become ready to send in every branch, the restricted one included, so they drop
		// out of the pending query.
		record.setReadyToSend(true);

		logger.debug("GpsStitchService","Update the GPS Stitch data");
		ServiceManager.getInstance().getPersistenceService().save(record);
		
		// A missing fix is logged with timestamp 0.
		Logger2.logStitchPerformed(record.getEventExecutionTime(),
						record.getEventGps()==null?0:record.getEventGps().getTimeStamp(),
						record.getLastValidGps()==null?0:record.getLastValidGps().getTimeStamp(),
						record.getApproxGps()==null?0:record.getApproxGps().getTimeStamp());
		
		//We wake-up the SyncService to send these events right away
		if(ServiceManager.getInstance().getCommunicationService() != null && ServiceManager.getInstance().getCommunicationService().isRunning()){
			ServiceManager.getInstance().getCommunicationService().wakeUp();
		}
		
		logger.debug("GpsStitchService","End data Process");
	}
	
	@Override
	public void start() {
		ServiceManager.getInstance().getGpsService().addListener(this);
		super.start();
	}

	@Override
	public void onFixResult(int code, String message, boolean late) {
		this.resultCode = code;
		// Only codes 0, -4, 1 and 117 wake the waiter; any other code only updates resultCode and
		// the wait runs to its timeout.
		if(code==0 || code==-4
                || code==1 || code==117){
			synchronized (stitchLock){
				try {
					logger.info("GpsStitchService","---- Notifying whoever is wating on mutex in stitch service------");
					stitchLock.notifyAll();
				} catch (IllegalMonitorStateException e) {
					logger.debug("GpsStitchService"," no object has lock on this mutex....  ");
				}
			}
		}
	}
	
	public void waitForGps(){
		lastGps = ServiceManager.getInstance().getGpsService().getLastValidFix();
		
		ServiceManager.getInstance().getGpsService().forceCollectionNow();
		
		synchronized (stitchLock) {
			try {
				logger.debug("GpsStitchService","Going to wait for GPS. Wait time: "+UserSettings.getInt("device.gps.max.wait.time", 90) * 1000 + "  CurrentTime : "+new Date());
				// The setting is in seconds, default 90, so the wait lasts up to 90000 ms unless
				// onFixResult notifies first. An interruption also ends the wait, and the fixes
				// are read anyway.
				stitchLock.wait(UserSettings.getInt("device.gps.max.wait.time", 90) * 1000);
				logger.debug("GpsStitchService","Gps wait is over CurrentTime: " +new Date());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// After the wait, nextGps is the latest valid fix and fallbackGps the latest bad one,
		// whichever result woke the thread.
		nextGps = ServiceManager.getInstance().getGpsService().getLastValidFix();
		fallbackGps = ServiceManager.getInstance().getGpsService().getLastBadFix();
	}

	@Override
	protected void doWork() {
		logger.debug("GpsStitchService","Starting Work...");
		int pending=0;
		
		//initializing it to some non success code which is not available, so,we can know that gps was tried to be fetched or not.
		resultCode=-99;
		
		//First check if there is some data that we need to send...
		pending = ServiceManager.getInstance().getPersistenceService().count(GpsStitchData.SCHEMA,new RecordCondition("READY_TO_SEND",1,Boolean.FALSE));

		if (pending > 0) {//If there is any stitch information pending.....
			logger.debug("GpsStitchService","No. of Items to be processed : "+pending + "  Going to get GPS Points...");
			
			//Wait for the Gps to arrive.....
			waitForGps();
			logger.debug("GpsStitchService","Gps points found..........");
			
			GpsStitchData record;

			SortableList records = ServiceManager.getInstance().getPersistenceService().query(GpsStitchData.SCHEMA,new RecordCondition("READY_TO_SEND",1,Boolean.FALSE));
			
			for (int i=0; i<records.size(); i++) {
				logger.debug("GpsStitchService","Processing record : "+(i+1) + " of "+ records.size());

				record = (GpsStitchData) records.get(i);
				
				// A new next fix older than the record's event time triggers another waitForGps,
				// which also resets lastGps to the current last valid fix; later records in this
				// loop use those refreshed fields.
				if(resultCode!=-4 && resultCode!=117){
					//If the gps fix isn't restricted.............. 
					if(nextGps!=null && !nextGps.equals(lastGps) && nextGps.getTimeStamp()-record.getEventExecutionTime()<0){
						logger.debug("GpsStitchService","---------->>>>>>>>>>> GPS data is older than the data, Going to get gps agagin <<<<<<<<<---------------------");
						waitForGps();
						logger.debug("GpsStitchService","------------->>>>>>>> GPS found again for stitching <<<<<<<--------------");
					}else{
						logger.debug("GpsStitchService","Starting GpsStitchService.processData");
					}
				}else{
					logger.debug("GpsStitchService","GPS is restricted or consent is denied, don't wait for GPS process the data right away....");
				}
				
				stitch(record);
			}
			
			// The recount catches records still not ready after the loop; the recursive doWork
			// resets resultCode and waits for GPS again.
			pending = ServiceManager.getInstance().getPersistenceService().count(GpsStitchData.SCHEMA,new RecordCondition("READY_TO_SEND",1,Boolean.FALSE));
			
			if(pending>0){//If still some entries pending
				logger.debug("GpsStitchService","There is more data in the queue that need to be processed.. Restart the work...");
				//Restart the work....
				doWork();
			}
			logger.debug("GpsStitchService","END of Work...");
		}else{
			logger.debug("GpsStitchService","No pending items to be processed. Returning...");
		}
	}

	@Override
	public long getWaitTime() {
		// 900000 ms, that is 15 minutes, handed to the ThreadedService base.
		return 900000L;
	}
}
