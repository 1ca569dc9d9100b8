/*
 * Runs GPS collection on a ThreadedService loop: doWork checks getBlockReason, takes a fix through
 * getFix (a fresh cached fix, then the fine providers, then the coarse ones), grades its accuracy
 * and hands it to recordFix. recordFix saves the fix, screens valid fixes for implausible speed in
 * validateAndCacheFix and decides when to mark saved fixes for upload. getWaitTime sets the pause
 * between passes: growing retries until a first fix is sent, otherwise the collection interval.
 * The two force flags, the consent state and the last status code are instance state shared by
 * these calls, while trip miles and the retry counters are static. start must run first: it starts
 * the providers, resets consent and forces an initial collection.
 */
package com.brasatix.device.gps;

import com.brasatix.biz.mileage.TripState;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.system.service.ManagedService;
import com.brasatix.device.system.service.ServiceException;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.ThreadedService;
import com.brasatix.device.system.service.WaitProvider;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class GpsService extends ThreadedService {
	
	// Initial Retry count and delay value.
	private static int retryCount = 1;	
	/**
	 * retryDelay is the running total returned by getWaitTime during retries, and retryCount grows
	 * by one per retry. Both are static and no method here resets them, so the retry phase ends
	 * for every instance once the total reaches the capped interval.
	 */
	private static long retryDelay = 0;
	/**
	 * Static and shared. validateAndCacheFix adds to it and copies it as a string into TripState,
	 * which is what lets start restore it while a trip is running.
	 */
	public static double tripMiles = 0.0;
	/**
	 * Set by requestImmediateFix while a pass is running, and consumed by the next getWaitTime
	 * call.
	 */
	public static boolean immediateFixPending = false;

	/**
	 * Set only by doWork, when a fix ends with status 0. getFix hands it back while it is young
	 * enough.
	 */
	private GpsFix lastValidFix = null;
	private GpsFix lastBadFix = null;
	/**
	 * Status of the previously recorded fix, updated at the end of recordFix. It is used to drop
	 * repeated identical failures and to detect two bad fixes in a row.
	 */
	private int lastStatusCode = 0;
	/**
	 * Becomes true when the first valid fix is recorded. Until then, retry timing applies and
	 * invalid retry fixes are skipped.
	 */
	private boolean firstFixSent = false;
	/**
	 * Set by forceCollectionNow so that getBlockReason skips every check but consent. doWork
	 * clears it right after getFix.
	 */
	private boolean collectionForced = false;
	/**
	 * Set by forceCollection. It bypasses the same checks and also forces an upload in recordFix,
	 * which clears it, as uploadSavedFixes does.
	 */
	private boolean forcedCollection = false;
	/**
	 * Reported to listeners as isForced, then reset by notifyListeners after each notification.
	 */
	private boolean forcedRecording;
	GpsProvider[] providers;

	private int pollingMode;
	
	/**
	 * Recently accepted fixes. The last entry is the reference point for the speed check, and
	 * validateAndCacheFix trims the list to three.
	 */
	private SortableList goodFixes = new SortableList(3);
	/**
	 * Fixes rejected for implausible speed, at most five. The list is emptied whenever goodFixes
	 * is trimmed.
	 */
	private SortableList badFixes  = new SortableList(5);

	/**
	 * Tells if on-demand mode was activated.
	 */
	private boolean providersActive = false;

	/**
	 * Written by doWork at the start of each pass and read by getWaitTime.
	 */
	private volatile long nextCollectionTime = 0;

	GpsProvider[] coarseProviders;
	/**
	 * Created lazily by addListener.
	 */
	private SortableList listeners;
	private GpsFixCallback fixListener;

	private static final Logger2 log = Logger2.getLogger("GPSInfo");

	public ConsentState consentState;


	public GpsService(GpsProvider[] providers, WaitProvider sleepProvider) {
		super("gps", sleepProvider);
		this.providers = providers;
	}

	/**
	 * Returns the collection interval in milliseconds, but never greater than five minutes.
	 */
	private long cappedIntervalMillis() {
		// Example: the default 120 s gives 120000, below the cap; 600 s gives 300000.
		return getCollectionIntervalSeconds() * 1000 < 300000L ? getCollectionIntervalSeconds() * 1000 : 300000L;
	}

	/**
	 * Skips null arrays and null entries. Any non-null provider in either array reporting an
	 * unsupported mode makes this false, and recordFix then refuses to save.
	 */
	private boolean allProvidersReady() {
		
		if(providers!=null){
			for(int i=0;i<providers.length;i++){
				if(providers[i]!=null && !providers[i].isSupportedMode()) return false;
			}
		}
		if(coarseProviders!=null){
			for(int i=0;i<coarseProviders.length;i++){
				if(coarseProviders[i]!= null && !coarseProviders[i].isSupportedMode())  return false;
			}
		}
		
		return true;
	}

	/**
	 * How long has the user been idle?
	 */
	private long idleMillis() {
		// Measured against the last user action known to the communication service; getBlockReason
		// compares it with activeDurationMillis.
		return System.currentTimeMillis() - ServiceManager.getInstance().getCommunicationService().getLastUserActionTime();
	}

	/**
	 * The time the user may stay idle outside operating hours before we shut off Gps Polling.
	 * Stored in user settings in hours, we convert to milliseconds.
	 */
	private long activeDurationMillis() {
		// Example: the default 12 hours gives 43200000 ms.
		return UserSettings.getInt("active.duration", 12) * 3600000L; // convert hours to millis
	}

	private boolean isGpsPollingEnabled() {
		return UserSettings.getBoolean("device.gpspolling", false);
	}

	/**
	 * This is a master switch for the entire GPS system. If this is disabled, GPS is not collected unless
	 * collection is forced.
	 */
	public boolean isGpsEnabled() {
		return UserSettings.getBoolean("gps.enabled", false);
	}

	/**
	 * Allows the GPS to operate even when you are Off Duty.
	 */
	private boolean isOffDutyGpsEnabled() {
		return UserSettings.getBoolean("off.duty.gps", true);
	}

	/**
	 * Get a fix from the providers, returns null if no fix could be collected.
	 */
	private GpsFix fetchFixFrom(GpsProvider[] providers, int method) {
		GpsFix gpsFix = null;
		// A block reason produces a status 1 fix carrying that reason, so the provider loop below
		// never runs.
		String reason = getBlockReason();
		if(reason!=null)
			gpsFix = new GpsFix(1, reason, System.currentTimeMillis());
		// Providers are tried in array order until one returns a non-null fix. A null array, or
		// every provider yielding nothing, leaves the result null.
		for (int index = 0; gpsFix == null && providers!=null && index < providers.length; index++) {
			GpsProvider provider = null;
			try {
				provider = providers[index];

				// A null entry ends the search at once with a -1 fix, so later providers are not
				// tried.
				if (provider == null) {
					return new GpsFix(-1, "Provider is null", System.currentTimeMillis());
				} else {
					// The method code comes from the caller: 150 from getFix, 450 from
					// getCoarseFix.
					gpsFix = provider.acquireFix(10000L, method);
				}

				if (gpsFix != null)
					return gpsFix;
			} catch (GpsException gpsException) {
				log.warn("gps", "Fix failed using mode " + providers[index].getName() + " due to " + gpsException.getMessage());
				// reason is always null here, since a non-null reason skips the loop. Error code 1
				// stops the search with a -4 fix, which getCoarseFix relabels; any other
				// GpsException moves on to the next provider.
				if (gpsException.errorCode == 1) {
					gpsFix = new GpsFix(-4, reason, System.currentTimeMillis());
					break;
				}
			}
		}
		return gpsFix;
	}

	private void notifyListeners(int statusCode, String statusMessage, boolean isForced, boolean notifyServer) {
		// The settings counters change only when the caller says the fix was recorded, counting
		// status 0 as success and anything else as failure.
		if (notifyServer) {
			if (statusCode == 0) {
				UserSettings.setLong("device.gps.success", UserSettings.getInt("device.gps.success", 0) + 1);
			} else {
				UserSettings.setLong("device.gps.failed", UserSettings.getInt("device.gps.failed", 0) + 1);
			}
		}

		if (listeners != null && listeners.size() > 0) {
			for (int index = 0; index < listeners.size(); index++) {
				FixListener listener = (FixListener) listeners.get(index);
				if (listener != null) {
					listener.onFixResult(statusCode, statusMessage, isForced);
				}
			}
		}

		// Limits a forced-record request to a single notification.
		forcedRecording = false;
	}

	private void startProviders(GpsProvider[] providers) {
		for (int index = 0; providers != null && index < providers.length; index++) {
			if (providers[index] != null) {
				if (!providersActive) {
					// Once any started provider supports on-demand this becomes true, and the
					// guard keeps later providers from turning it back to false.
					providersActive = providers[index].supportsOnDemand();
				}
				providers[index].start();
			}
		}
	}

	public static String getTrackingScope() {
		// Tests isLocalSamplingNeeded first, then isGlobalSamplingMode, and returns "none" when
		// neither holds.
		if (GpsProvider.isLocalSamplingNeeded()) {
			return "global";
		} else if (GpsProvider.isGlobalSamplingMode()) {
			return "local";
		}
		return "none";
	}

	/**
	 * Checks the validity of the point record against the last good point. If the implied speed is implausible,
	 * the point gets status -1 and accuracy -111 and is kept in the bad point cache.
	 */
	private void validateAndCacheFix(GpsFix gpsFix) {
		// The first fix only seeds the cache, with no speed check.
		if(goodFixes.size()==0){
			goodFixes.add(gpsFix);
			return;
		}
		// getFix hands back the last valid fix while it is fresh: checked against itself (no time
		// between them) its speed came out infinite and it was marked bad.
		if (gpsFix.getStatusCode()== 0 && gpsFix != goodFixes.get(goodFixes.size() - 1)) {
			GpsFix refPoint = (GpsFix) goodFixes.get(goodFixes.size() - 1);
					
			// compareDoubles gives the distance to the reference point. tripMiles accumulates it,
			// and the logs treat the resulting speed as miles per hour.
			double dist = gpsFix.compareDoubles(refPoint.getLatitude(), refPoint.getLongitude());
			// The long difference is divided by 1000 before it becomes a double, so whole seconds
			// remain. For example, 1500 ms gives 1 s, and under 1000 ms gives 0: an infinite speed
			// for non-zero distance, or NaN for zero distance, which fails the > 100 test.
			double timeDiff = ((gpsFix.getLong("TIME_STAMP")) - (refPoint.getLong("TIME_STAMP"))) / 1000l;
			// Example: 1 mile over 30 s gives 3600 / 30 = 120, which exceeds 100.
			double calculatedSpeed = (dist * 3600) / timeDiff;
			
			log.debug("gps", "validateGPSFix : Distance is : " + dist + "   timeDiff is : "  + timeDiff + "  calculatedSpeed : " + calculatedSpeed + "   refPoint lat: " + refPoint.getLatitude() + "  Long: " + refPoint.getLongitude() + "    mainPoint Lat : " +gpsFix.getLatitude() + "    long: " + gpsFix.getLongitude());
					
			if (calculatedSpeed > 100) {
				// average of both chip speeds, scaled by the kilometre-to-mile factor
			    double avgChipSpeed = ((gpsFix.getSpeed() + refPoint.getSpeed()) * 0.621371192)/2;
			    log.debug("gps", "Calculated speed is more than 100 miles/hour. GPS Chip avg speed is : " +  avgChipSpeed);
					
				// Example: chip speeds 50 and 60 give 110 × 0.621371192 / 2 ≈ 34.2. That is below
				// 120 − 20 = 100, so the fix is judged bad; chips averaging 100 or more would
				// accept it.
				if (avgChipSpeed < (calculatedSpeed - 20)) {
					log.debug("gps", "Average speed is less than the calculated speed by more than 20 miles/hr.");
					// The sixth rejection while the cache already holds five clears both caches
					// and takes the fix as the new reference. A fix marked -1 here makes doWork
					// throw and keeps the old lastValidFix.
					if (badFixes.size() < 5) {
						log.debug("gps", "Bad point add to bad point cache.......");
						badFixes.add(gpsFix);
						log.error("gps", "REAL Bad point set the accuracy to -111");
						gpsFix.setInt("STATUS_CODE", -1);
						gpsFix.setDouble("HORIZONTAL_ACCURACY", -111.0);
					} else {
						log.debug("gps", "Five bad points in a row. Start all over again mark it a valid point..");
						badFixes.clear();
						goodFixes.clear();
						goodFixes.add(gpsFix);
					}
					// A rejected fix never joins goodFixes, so the reference point stays
					// unchanged.
					return;
				}
			}
			log.debug("gps", "Good point add to the good point cache.....");
            /*
                Check that trip is started
                & that new latitude AND longitude are different from last ones.
             */
            if(TripState.isTripStarted() &&
                refPoint.getLatitude() != gpsFix.getLatitude() &&
                refPoint.getLongitude() != gpsFix.getLongitude() &&
                calculatedSpeed > 0.2){
                // Miles are added only during a trip, when both coordinates changed and the speed
                // is over 0.2, so jitter in place adds nothing.
                tripMiles += dist;
                TripState.setUnsavedGpsMiles(String.valueOf(tripMiles));
                log.debug("gps", "Updated Trip Miles " + (tripMiles));
            }

			goodFixes.add(gpsFix);

			// Keeps at most three reference fixes, and each trim also empties the bad cache.
			if (goodFixes.size() > 3) {
				badFixes.clear();
				goodFixes.remove(0);
			}
		}
		return;
	}

	private void stopProviders(GpsProvider[] providers) {
		for (int index = 0; providers != null && index < providers.length; index++) {
			if (providers[index] != null)
				providers[index].stop();
		}
	}

	/**
	 * Did we get two bad point readings in a row?
	 */
	private boolean isTwoConsecutiveBad(GpsFix gpsFix) {
		int newStatus = gpsFix.getInt("STATUS_CODE");
		// Relies on lastStatusCode still holding the previous fix's status, which recordFix
		// updates only after calling this.
		return (lastStatusCode != 0 && newStatus != 0);
	}

	public static int getSavedFixCount() {
		return ServiceManager.getInstance().getPersistenceService().countAll(GpsFix.SCHEMA);
	}

	public boolean isConsentDenied(){
		return  ConsentState.CONSENT_NO == consentState;
	}

	public boolean isConsentOk() {
		// Consent only matters while isTrackingActive is true; otherwise any consent state passes.
		return !isTrackingActive() || isConsentGranted();
	}

	public boolean isLocationTrackingConsented() {
		return UserSettings.getBoolean("location.track.consent", false);
	}

	public int getMode() {
		return pollingMode;
	}

	public GpsProvider getActiveProvider(){
		// Returns the first non-null provider whose isFusedApiDisabled is true, or null if there
		// is none.
		for(int index=0; index<providers.length; index++){
			if(providers[index] != null && providers[index].isFusedApiDisabled() ){
				return providers[index];
			}
		}
		return null;
	}

	@Override
	public void stop() {
		super.stop();
		stopProviders(coarseProviders);
		stopProviders(providers);
		log.debug("gps", "STOP miles " + (tripMiles));
	}

	public void collectFromProvider(int event_id, boolean forceHardwareResponse) {
		if (providers != null) {
			if (isTrackingActive()) {
				// Only while tracking is active; otherwise the event is dropped.
				getActiveProvider().collect(event_id, forceHardwareResponse);
			}
		}
	}

	public void setFixListener(GpsFixCallback listener) {
		this.fixListener = listener;
	}

	public void setConsentState(ConsentState consentState) {
		this.consentState = consentState;
	}

	public void addListener(FixListener listener) {
		if (listener != null) {

			if (listeners == null)
				listeners = new SortableList();
			this.listeners.add(listener);
		}
	}

	/**
	 * Forces collection, even if polling is otherwise off, and lets the listeners know what happened.
	 */
	public void forceCollection(boolean forceRecord) {
		log.debug("gps", "Forcing GPS Collection");
		// Makes getBlockReason pass everything but consent, and makes recordFix upload. wakeUp
		// starts the pass without waiting.
		forcedCollection = true;
		forcedRecording = forceRecord;
		wakeUp();
	}

	protected boolean recordFix(GpsFix gpsFix) {
		if (!allProvidersReady()) {
			log.info("gps", "Provider doesn't allow to record the fix..");
			return false;
		}

		// Example: with an on-demand provider, no first fix yet, no force, and retryDelay 30000
		// under the 120000 cap, an invalid retry fix is neither saved nor counted.
		if (providersActive && !forcedCollection && !gpsFix.isValid() && !firstFixSent && retryDelay < cappedIntervalMillis()) {
			log.info("gps", " Not to save all the retry fixes ");
			return false;
		}
		boolean addedToSavedFixes = true;
		boolean doUpload = false;
		
		// An invalid fix repeating the last status is not saved unless device.upload.gps.error is
		// set. It still feeds the upload checks below and the lastStatusCode update.
		if ((!gpsFix.isValid()) && (gpsFix.getInt("STATUS_CODE") == lastStatusCode) && !UserSettings.getBoolean("device.upload.gps.error", false)) {
			addedToSavedFixes = false;
			log.info("gps", "recordGpsFix: Not recording fix");
		} else {
			log.info("gps", "recordGpsFix: recording valid=" + gpsFix.isValid() + " status=" + gpsFix.getInt("STATUS_CODE") + " laststatus=" + lastStatusCode);
			if (gpsFix.isValid()) {
				// Runs before saving, so a fix marked -1 by the speed check is saved with that
				// status.
				validateAndCacheFix(gpsFix);
			}
			ServiceManager.getInstance().getPersistenceService().save(gpsFix);
			
		}

		if (!firstFixSent && gpsFix.isValid()) {
			/**
			 * Always send the first valid point.
			 */
			log.info("gps", "recordGpsFix: sending GPS, reason=first valid point on startup");
			firstFixSent = true;
			doUpload = true;
		}
		int savedFixes = getSavedFixCount();
		int  minPoints = getMinPointsPerDatagram();
		log.debug("gps", "recordGpsFix: send GPS? Has " + savedFixes + ", needs " + minPoints );
		// Example: with the default minimum of 5, the fifth saved fix triggers an upload.
		if (savedFixes >= minPoints) {
			/**
			 * We have collected enough points so send em all to the server!
			 */
			log.info("gps", "recordGpsFix: sending GPS, reason=achieved minimum points to queueTask");
			doUpload = true;
		}
		if (forcedCollection) {
			/**
			 * The collection has been forced, so send it to the server.
			 */
			log.info("gps", "recordGpsFix: sending GPS, reason=force collection flag true");
			forcedCollection = false;
			doUpload = true;
		}
		
		// Two non-zero statuses in a row trigger an upload, except when device.upload.gps.error is
		// set.
		if (isTwoConsecutiveBad(gpsFix) && !UserSettings.getBoolean("device.upload.gps.error", false)) {
			/**
			 * Two consecutive bad points, go on and send everything we have.
			 */
			log.info("gps", "recordGpsFix: sending GPS, reason=two consecutive bad points");
			doUpload = true;
		}
		

		if (doUpload) {
			this.uploadSavedFixes();
		} else {
			if(Application.getInstance().getUserSettings().isLocked()){
			   log.info("gps", "recordGpsFix: Not sending GPS");
			} else {
               log.info("gps", "recordGpsFix: Not sending GPS because user is not authenticated");
			}

		}

		// Updated last, so every check above compares against the previous fix.
		lastStatusCode = gpsFix.getInt("STATUS_CODE");
		return addedToSavedFixes;
	}

	public SortableList loadRecentFixes(int limit) {
		// Returns up to limit saved fixes in ascending order.
		return ServiceManager.getInstance().getPersistenceService().queryOrdered(GpsFix.SCHEMA, null, limit, "asc");
	}

	public void onHook() {

	}

	public void removeListener(FixListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}

	public void setProviderEnabled(boolean isEnabled) {
		getActiveProvider().setEnabled(isEnabled);
	}

	public void requestConsent(int id) {
		// Consent is requested only once per start, moving the state from not requested to
		// requested; the yes and no states come from setConsentState.
		if (consentState == ConsentState.CONSENT_NOT_REQUESTED) {
			collectFromProvider(id, true);
			setConsentState(ConsentState.CONSENT_REQUESTED);
		}
	}

	public void setMode(int active) {
		this.pollingMode = active;
	}

	@Override
	public boolean isPollingRequired() {
		return UserSettings.getBoolean("show.gps.status", true);
	}

	public void scheduleProviders() {
		if (providers != null && isTrackingActive()) {
			for (int index = 0; index < providers.length; index++) {
				// Each provider receives the next shift start time and 103; this loop has no null
				// check, unlike the others.
				providers[index].applyFixInterval(TimecardActionManager.getInstance().getNextShiftStart().getTime(), 103);
			}
		}
	}

	public synchronized GpsFix getFix() {
		GpsFix gpsFix = null;
		// Example: with the default 120 s interval and 15 s age, 110000 > 15000 is true, so a
		// valid fix at most 15000 ms old is reused. With a 20 s interval, 10000 > 15000 is false
		// and every call fetches afresh.
		boolean areWeCollecting = ((getCollectionIntervalSeconds() * 1000) - 10000 > UserSettings.getInt("device.gps.age", 15) * 1000); 
	
		if (lastValidFix != null && lastValidFix.isValid() && ((lastValidFix.getAge() <= (UserSettings.getInt("device.gps.age", 15)) * 1000) && areWeCollecting)) {
			log.info("gps", "Returning Last Valid fix as it is not too old. Fix age is : " + lastValidFix.getAge());
			notifyListeners(lastValidFix.getStatusCode(), lastValidFix.getStatusMessage(), forcedRecording, false);
			return lastValidFix;
		}

		log.debug("gps", "getting fix from provider list");
		
		gpsFix = fetchFixFrom(providers, 150);
		if (gpsFix == null) {
			log.debug("gps", "attempting to get coarse fix");
			// Coarse providers are tried only when the fine providers give nothing at all.
			gpsFix = getCoarseFix();
		}

		if (gpsFix != null) {
			if (DeviceProperties.getInstance().getBoolean("gps.use.system.time", false)) {
				gpsFix.setValue("TIME_STAMP", new Date(System.currentTimeMillis()));
			}
			double accuracy = gpsFix.getDouble("HORIZONTAL_ACCURACY");
			log.debug("gps", "GPS point has bad accuracy value : " + Double.isNaN(accuracy));
			// Example: accuracy 0, 200 or NaN is replaced by gps.default.accuracy when that
			// property is positive; 50 is kept.
			if ((accuracy <= 0) || (accuracy >= 150) || Double.isNaN(accuracy)) {
				log.debug("gps", "GPS point has bad accuracy value of " + accuracy);
				int value = DeviceProperties.getInstance().getInt("gps.default.accuracy", -1);
				if (value != -1 && value > 0) {
					log.debug("gps", "Using default accuracy value of " + value + " from device properties");
					gpsFix.setDouble("HORIZONTAL_ACCURACY", value);
				}
			} else {
				log.debug("gps", "fix accuracy fall within acceptable parameters: " + accuracy);
			}
		}
		if (gpsFix == null) {
			log.debug("gps", "returning " + ("UNAVAILABLE gpsFix from GpsService.getFix"));
			// Falling back to a -1 fix means the result is never null.
			return new GpsFix(-1, System.currentTimeMillis());
		} else {
			log.debug("gps", "returning " + gpsFix + "from GpsService.getFix");
			return gpsFix;
		}
	}

	public synchronized GpsFix getCoarseFix() {
		GpsFix gpsFix = fetchFixFrom(coarseProviders, 450);
		// Only the -4 result from error code 1 gets the restricted-network message.
		if (gpsFix != null && gpsFix.getStatusCode() == -4) {
			gpsFix.setValue("STATUS_MESSAGE", "networklocation.restricted.error.msg");
		}
		return gpsFix;
	}

	@Override
	protected void doWork() {
		long startTime = System.currentTimeMillis();
		log.debug("gps", "work: called");
		// Measured from the start of the pass, so the time spent working counts toward the
		// interval.
		nextCollectionTime = System.currentTimeMillis() + getCollectionIntervalSeconds() * 1000;
		String reason = getBlockReason();
		if (reason != null) {
			log.info("gps", "Not Collecting GPS: " + reason);
			// Consent blocking reports 117 without logging a fix; any other block reason reports
			// status 1.
			if (reason.equals("gps.blocked")) {
				notifyListeners(117, reason, forcedRecording, false);
				return;
			} else {
				Logger2.logFixReceived(startTime, new GpsFix(1, reason, System.currentTimeMillis()));
				notifyListeners(1, reason, forcedRecording, false);
				return;
			}
		}
		GpsFix gpsFix = getFix();
		collectionForced = false;

		if (gpsFix != null && gpsFix.isValid()) {
			// Overwrites the status of every valid fix. Example: with the default maximum of 100,
			// accuracy 45 gives 0, while 120 gives 116 and is kept as lastBadFix.
			if (gpsFix.getHorizontalAccuracy() >= 0 && gpsFix.getHorizontalAccuracy() < UserSettings.getInt("device.gps.max.accuracy",100)) {
				gpsFix.setInt("STATUS_CODE", 0);
			} else {
				gpsFix.setInt("STATUS_CODE", 116);
				this.lastBadFix = gpsFix;
			}
			log.debug("gps", " Fix is valid and not null, >>Accuracy<< : " + gpsFix.getHorizontalAccuracy() + "  >>Latitude<<  : " + gpsFix.getLatitude() + "   >>Longitude<<  : " + gpsFix.getLongitude());
		}

		boolean recorded;
		if (gpsFix == null) {

			Logger2.logFixReceived(startTime, new GpsFix(1, "No GPS Point collected! YOU SHOULD NEVER SEE THIS", System.currentTimeMillis()));
			notifyListeners(-1, null, forcedRecording, false);
			throw new ServiceException("No GPS point collected!  YOU SHOULD NEVER SEE THIS");
		} else {
			log.info("gps", "Received " + (gpsFix.isValid() ? "valid" : "invalid") + " GPS point: " + gpsFix);
			// Recording comes before the status checks, so 116 and -1 fixes still go through
			// saving and the upload decisions.
			recorded = recordFix(gpsFix);
			// Listeners hear about the failure before the exception ends the pass.
			if (gpsFix.getInt("STATUS_CODE") == 116) {
				Logger2.logFixReceived(startTime, gpsFix);
				notifyListeners(gpsFix.getStatusCode(), gpsFix.getStatusMessage(), forcedRecording, recorded);
				throw new ServiceException("GPS accuracy is beyond the specified limit..." + gpsFix.getHorizontalAccuracy());
			}
			if (gpsFix.getInt("STATUS_CODE") != 0) {
				Logger2.logFixReceived(startTime, gpsFix);
				notifyListeners(gpsFix.getStatusCode(), gpsFix.getStatusMessage(), forcedRecording, recorded);
				throw new ServiceException("Invalid GPS point collected.");
			} else {
				// Only a status 0 fix becomes the reusable lastValidFix and clears lastBadFix.
				lastValidFix = gpsFix;
				lastBadFix = null;
			}		
		}   
		// Reached only for status 0 fixes, since every other status has thrown by now.
		if (fixListener != null) {
			fixListener.onSyncComplete(gpsFix);
		}
		notifyListeners(gpsFix.getStatusCode(), gpsFix.getStatusMessage(), forcedRecording, recorded);
		Logger2.logFixReceived(startTime, gpsFix);
	}

	public void requestImmediateFix() {
		// While the service is working, wakeUp is not called. The flag instead makes the next getWaitTime
		// return 1000 ms, once.
		if (getState() != ManagedService.WORKING) {
			wakeUp();
		} else {
			// otherwise shorten the next wait instead
			immediateFixPending = true;
		}
	}
	public void forceCollectionNow() {
		log.debug("gps", "Forcing GPS Collection");
		forcedRecording = false;
		collectionForced = true;
		wakeUp();
	}
	
	@Override
	protected long getWaitTime() {
		if (immediateFixPending) {
			// don't wait, get on now!
			immediateFixPending = false;
			return 1000L;
		}
		long millisUntilNextCollection = nextCollectionTime - System.currentTimeMillis();
		// Example with the default cap of 120000: retryDelay goes 10000, 30000, 60000, 100000,
		// 150000; after that the normal interval applies. Each value is the cumulative total.
		if (providersActive && !firstFixSent && retryDelay  < cappedIntervalMillis()) {
			log.info("gps", " Not found the first fix .... GPSretryCount is : " + retryCount );
			retryDelay  += retryCount++ * 10000L;
			log.info("gps", " Retrying ......");
			return  retryDelay;
		} else {
			log.info("gps", " GPS idle time is : " + millisUntilNextCollection);
			return millisUntilNextCollection;
		}
	}
	public void startCollection() {
		// Uses the force that also uploads, without forced recording.
		forceCollection(false);
	}

	public void uploadSavedFixes() {
		log.info("gps", "UploadGpsFixes numberOfSavedFixes=" + getSavedFixCount());
		// Marks upload pending and clears forcedCollection only when saved fixes exist.
		if (getSavedFixCount() > 0) {
			ServiceManager.getInstance().getCommunicationService().markGpsPending();
			forcedCollection = false;
		}

	}

	public interface FixListener {
		void onFixResult(int statusCode, String statusMessage, boolean isForced);
	}

	/**
	 * start resets the state to CONSENT_NOT_REQUESTED, requestConsent moves it to
	 * CONSENT_REQUESTED, and the yes and no states arrive through setConsentState.
	 */
	public enum ConsentState {
		CONSENT_NOT_REQUESTED, CONSENT_REQUESTED, CONSENT_YES, CONSENT_NO
	}

	public double getTripMiles() {
			return tripMiles;
	}

    public void resetTripMiles() {
    	// Clears the TripState copy too, so start will not restore old miles.
    	TripState.clearUnsavedGpsMiles();
	    tripMiles = 0.0;
    }

	@Override
	public void start() {
		super.start();
		// Coarse providers start first, so providersActive can come from either array.
		startProviders(coarseProviders);
		startProviders(providers);
		setConsentState(ConsentState.CONSENT_NOT_REQUESTED);
		collectFromProvider(GpsEventId.OOH_START_REQUEST_EVENT_ID.getEventId(), true);
		// Sets forcedCollection, so the first pass bypasses all checks but consent and uploads.
		this.startCollection();
		ServiceManager.getInstance().getGpsService().wakeUp();
		scheduleProviders();
		if (TripState.isTripStarted()) {
            String  unsavedGps = TripState.getUnsavedGpsMiles("");
			// A blank stored value restores 0.0; anything else is parsed as a double.
			tripMiles = unsavedGps.trim().equalsIgnoreCase("") ? 0.0 : Double.parseDouble(unsavedGps);
			log.debug("gps", "START miles " + (tripMiles));
		}
	}

	public GpsFix getLastValidFix() {
		return lastValidFix;
	}

	public GpsFix getLastBadFix() {
		return lastBadFix;
	}

	public SortableList getFixesForDatagram() {
		// Default limit is 50 fixes.
		int limit = UserSettings.getInt("max.gps.per.datagram", 50);
		return loadRecentFixes(limit);
	}

	/**
	 * Return a code with the reason GpsFix collection should be blocked here.
	 */
	public String getBlockReason() {
		// Consent is checked first, so even forced collection is blocked without it. The checks
		// then run in this order: enabled, polling, off duty, operating hours and idle.
		if (!isConsentOk()) {
			return "gps.blocked";
		}
		if (!forcedCollection) {
			if (collectionForced) {
				return null;
			}
			if (!isGpsEnabled()) {
				return "gps.disabled";
			}

			// During a trip, collection continues even with polling off.
			if (!isGpsPollingEnabled() && TripState.isTripStarted()) {
				return null;
			}

			if (!isGpsPollingEnabled()) {
				return "gps.polling.disabled";
			}
			if (TimecardActionManager.getInstance().canStartShift() == false && !isOffDutyGpsEnabled()) {
				return "gps.off.duty";
			}
			// Blocks only when outside operating hours and idle for at least activeDurationMillis,
			// which is 12 hours by default.
			if (TimecardActionManager.getInstance().isWithinOperatingHoursNow() == false && idleMillis() >= activeDurationMillis()) {
				return "gps.off.hoo";
			}
		}
		return null;
	}

	public int getMinPointsPerDatagram() {
		return UserSettings.getInt("min.gps.per.datagram", 5);
	}

	public int getCollectionIntervalSeconds() {
		return UserSettings.getInt("gps.collection.interval", 120);
	}

	public boolean isTrackingActive() {
		// True only outside operating hours and with the consent setting on; this decides whether
		// isConsentOk needs a granted consent.
		return !TimecardActionManager.getInstance().isWithinOperatingHoursNow() && isLocationTrackingConsented();
	}

	public boolean isConsentGranted(){
		return ConsentState.CONSENT_YES == consentState;
	}

	public enum GpsEventId {

		/**
		 * start passes the first id to providers through collectFromProvider.
		 */
		OOH_START_REQUEST_EVENT_ID(46),HOO_END_REQUEST_EVENT_ID(47);
		private int eventId;
		private GpsEventId(int input){
			eventId = input;
		}
		public int getEventId() {
			return eventId;
		}	
	
	}
 }
