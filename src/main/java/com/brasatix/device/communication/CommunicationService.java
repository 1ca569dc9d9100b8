/*
 * Runs the device's background communication loop. Callers queue persistable tasks and multimedia
 * tasks and wake the thread. Each doWork pass, while the network is up, repeatedly runs one shared
 * processing task: it uploads pending GPS, runs the message queue, sends multimedia chunks and
 * starts a server sync when one is due. nextCommunicationTime and the error count together set how
 * long the thread waits between passes. recordError and clearErrors track failures and raise a
 * throttled out-of-coverage notice. start must run before anything touches the queues, because it
 * creates them.
 */
package com.brasatix.device.communication;

import com.brasatix.device.AppConfig;
import com.brasatix.device.Application;
import com.brasatix.device.communication.task.MultiMediaQueue;
import com.brasatix.device.communication.task.MultiMediaTask;
import com.brasatix.device.communication.task.PersistableCommTask;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.communication.task.SyncTask.SyncCallback;
import com.brasatix.device.communication.task.SyncTask.SyncListener;
import com.brasatix.device.gps.GpsUploadTask;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.ThreadedService;
import com.brasatix.device.system.service.WaitProvider;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.io.IOException;
import java.util.Date;

public class CommunicationService extends ThreadedService {
	CommunicationQueue messageQueue;
	MultiMediaQueue multimediaQueue;
	SyncListener syncListener;

	private CommunicationCallback statusListener;

	protected long lastUserActionTime;

	private final int defaultPeriod = 30; // 30 Seconds

	/**
	 * Time the next periodic sync is due: the epoch means now and Long.MAX_VALUE means never. It
	 * is read by isSyncDue and, when there are no errors, by getWaitTime.
	 */
	protected Date nextCommunicationTime = new Date();

	/**
	 * Set when GPS data must be uploaded before other work; the processing task clears it once
	 * GpsUploadTask has run.
	 */
	protected boolean gpsPending = false;

	/**
	 * When the last out-of-coverage notice was raised; 0 means none since the last completed
	 * doWork pass or reset.
	 */
	protected long lastNotificationTime = 0L;

	private Date startTime = null;

	private static final Logger2 logger = Logger2.getLogger("NetworkIO");

	private long lastProcessedTime = 0l;

	private String pendingSyncReason = null;

	private Task processingTask = null;

	/**
	 * Volatile because pause and resume can be called from other threads while the doWork loop
	 * reads it.
	 */
	private volatile boolean paused = false;

	ConnectionFactory connectionFactory;

	public CommunicationService(ConnectionFactory[] connectionFactories,
			WaitProvider waitProvider) {
		super("CommunicationService", waitProvider);
		// Only the first factory is used; an empty array throws ArrayIndexOutOfBoundsException.
		connectionFactory = connectionFactories[0];
	}

	public static String getBridgeUrl() {
		// A bridge URL stored in user settings takes precedence over the configured server URL.
		String bridge = UserSettings.getStringOrDefault(
				"device.bootp.bridgeurl", null);
		if (bridge != null) {
			logger.info("CommunicationService",
					"Using the bootp preference of " + bridge);
			return bridge;
		} else {
			return AppConfig.serverUrl;
		}
	}

	private boolean isSyncDue() {
		boolean due = false;
		// A sync is due only when user settings are locked, nextCommunicationTime has been reached
		// and shouldShowEula is true; the time alone never makes one due.
		if (Application.getInstance().getUserSettings().isLocked()
				&& nextCommunicationTime.getTime() <= System
						.currentTimeMillis()) {
			if (Application.getInstance().shouldShowEula()) {
				due = true;
			}
		}
		return due;
	}

	public void setLastUserActionTime(long now) {
		lastUserActionTime = now;
	}

	/**
	 * asynchronous message queuing method
	 * 
	 * @param task
	 */
	public void queueMessage(MultiMediaTask task) {
		multimediaQueue.add(task);
		wakeUp();
	}

	/**
	 * asynchronous message queuing method
	 * 
	 * @param task
	 */
	public void queueTask(PersistableCommTask task) {
		// Tasks that need persistence also count as user actions and update lastUserActionTime.
		if(task.requiresPersistence()) {
			logger.error("CommunicationService", " ****************** queueTask isUserAction" + task.getName() + " ff " + task.toString());
			this.setLastUserActionTime(System.currentTimeMillis());
		}
		messageQueue.add(task);
		wakeUp();
	}

	public void notifySyncStart(final SyncCallback args) {
		if (syncListener != null) {
			syncListener.onSyncCallback(args);
		}
	}

	/** Registers a sync-result callback (the same as notifySyncStart). */
	public void addSyncCallback(final SyncCallback callback) {
		notifySyncStart(callback);
	}

	/** Unregisters a sync-result callback (the same as notifySyncEnd). */
	public void removeSyncCallback(final SyncCallback callback) {
		notifySyncEnd(callback);
	}

	public void setStatusListener(CommunicationCallback listener) {
		this.statusListener = listener;
	}

	public void setSyncListener(SyncListener iListener) {
		this.syncListener = iListener;
	}

	public synchronized void requestSync(String reason) {
		// A blank reason keeps any earlier pending reason rather than clearing it. Setting the
		// next time to the epoch makes the time test in isSyncDue pass at once and, with no
		// errors, drops getWaitTime to its 1000 ms floor.
		if (!StringUtils.isBlank(reason))
			this.pendingSyncReason = reason;
		setNextCommunicationTime(new Date(0L));
		wakeUp();
	}

	@Override
	public void recordError(final Throwable e) {
		super.recordError(e);
		if (statusListener != null) {
			statusListener.onFailure();
		}
		// The failure counter and the coverage notice apply only when settings are locked and the
		// EULA state check passes. The notice also requires isStarting to be true.
		if(!Application.getInstance().getUserSettings().isLocked()){
			return;
		}
		if(!Application.getInstance().shouldShowEula())
		{
			return;
		}

		int failed = UserSettings.getInt("device.comm.failed", 0);
		failed++;
		UserSettings.setLong("device.comm.failed", failed);
		if(!Application.getInstance().isStarting()) {
			return;
		}
		Date lastSync = null;
		try {
			// A missing or unparseable last-sync time falls back to the early default or to the
			// epoch; either value later selects the no-successful-communication message.
			String lastSyncStr = UserSettings.getStringOrDefault("lastSyncDatetime", "20010101000000000");
			lastSync = DateUtils2.parseCompact(lastSyncStr);
		} catch (Exception ignore) {
			lastSync = new Date(0L);
		}
		try {
			// Both settings are minutes converted to milliseconds, so 60 becomes 3,600,000. A
			// value that fails to parse ends in the NumberFormatException handler.
			long noCoverageDur = Long.parseLong(UserSettings.getString("nocoverage.duration")) * 60 * 1000;
			long noCovNotFreq = Long.parseLong(UserSettings.getString("nocoverage.notify.frequency"))  * 60 * 1000;
			String msg = null;
			if (noCoverageDur != 0) {
				// No notice is raised until the service has run longer than the no-coverage
				// duration. After that, the first notice needs the last sync to be older than that
				// duration, and each later one needs the previous notice to be older than the
				// notify frequency.
				if (startTime != null && System.currentTimeMillis() > (startTime.getTime() + noCoverageDur)) {
					long syncOolDatetime = System.currentTimeMillis() - noCoverageDur;
					long lastNtfnDatetime = System.currentTimeMillis() - noCovNotFreq;
					boolean syncOolFlag = lastSync.getTime() < syncOolDatetime && lastNotificationTime == 0L;
					boolean lastNtfnFlag = lastNotificationTime < lastNtfnDatetime && lastNotificationTime > 0L;
					if (syncOolFlag == true || lastNtfnFlag == true) {
						lastNotificationTime = System.currentTimeMillis();
						if (lastSync.equals(new Date(0L)) || lastSync.equals(DateUtils2.parseCompact("20010101000000000")))
							msg = Localizer.getInstance().getString(
									"services.http.nosuccessfulcommunication" +
											".message");
						else
							msg = Localizer.getInstance().getString(
									"services.http.outofcoverage" +
											".message")
									+ " "
									+ DateUtils2.formatDateTime(lastSync);
						// The notice is shown unless device.suppress.notifications is set; the UI
						// is cleared first only while the application is running.
						boolean enable = UserSettings.getBoolean("device.suppress.notifications", false);
						if (!enable) {
							if (Application.getInstance().isRunning()) {
								ServiceManager.getInstance().getWakeProvider().clearUi();
							}
							if (syncListener != null)
								syncListener.onSyncError("services.http.outofcoverage.title", msg, e);
						}
					}
				}
			}
		} catch (NumberFormatException n) {
			logger.error("CommunicationService", "User is logged in but no settings downloaded. Got communication exception", n);
		}
	}

	public synchronized void setNextCommunicationTime(Date time) {
		this.nextCommunicationTime = time;
	}

	public SyncListener getSyncListener() {
		return syncListener;
	}

	/**
	 * A null URL means the bridge URL. The connection comes back set up as a form POST with its
	 * headers set but no data sent; the caller writes, reads and closes it.
	 */
	public NetworkConnection openBridgeConnection(String url)
			throws IOException {
		if (url == null) {
			url = getBridgeUrl();
		}
		logger.info("CommunicationService", "Opening Bridge HTTP Connection to "
				+ url);
		NetworkConnection con = connectionFactory.openConnection(url);
		con.setRequestMethod("POST");
		con.setRequestHeader("User-Agent",
				"Platform/Android Version/2.1 Build/10.10.10");
		con.setRequestHeader("Content-Type",
				"application/x-www-form-urlencoded");
		con.setRequestHeader("Connection", "close");
		con.setRequestHeader("Can-Handle-Redirect", "true");
		return con;
	}

	public void setWaitTime(long waitTime) {
		connectionFactory.setTimeout(waitTime);
	}

	public void notifySyncEnd(final SyncCallback args) {
		if (syncListener != null) {
			syncListener.onCallbackRegistered(args);
		}
	}

	@Override
	public boolean isPollingRequired() {
		return true;
	}

	public void skipQueuedTask() {
		messageQueue.dropHead();
	}

	public void skipMultimediaTask() {
		multimediaQueue.removeTask();
	}
	public static interface CommunicationCallback {
		public void onSuccess();

		public void onFailure();
	}

	public synchronized void requestSyncNow() {
		requestSync(null);
	}

	/** Holds back queue and sync work (e.g. while the worker changes) until resume(). */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		wakeUp();
	}

	/**
	 * Starts the sync state afresh (e.g. for a new worker): errors, the coverage-notice throttle
	 * and any pending sync reason are cleared and a sync is due now; queued messages and media
	 * are dropped as well when asked.
	 */
	public synchronized void reset(boolean dropMessages, boolean dropMedia) {
		resetErrorCount();
		lastNotificationTime = 0L;
		pendingSyncReason = null;
		setNextCommunicationTime(new Date(0L));
		while (dropMessages && messageQueue != null && !messageQueue.isEmpty()) {
			// Each dropped message's persisted record is removed before its head is dropped, so a
			// later CommunicationQueue does not reload it.
			ServiceManager.getInstance().getPersistenceService().remove(((PersistableCommTask) messageQueue.peek()).serialize());
			skipQueuedTask();
		}
		while (dropMedia && multimediaQueue != null && !multimediaQueue.isEmpty()) {
			skipMultimediaTask();
		}
	}

	/**
	 * After a successful exchange the next sync is due one sync interval from now, unless one is
	 * already due sooner (a requested sync is not pushed back).
	 */
	public synchronized void scheduleNextSync() {
		// With the default 3600 s interval the candidate time is now plus 3,600,000 ms. If
		// nextCommunicationTime is already the epoch from requestSync, it stays unchanged.
		Date next = new Date(System.currentTimeMillis() + UserSettings.getInt("server.sync.interval", 3600) * 1000L);
		if (next.before(nextCommunicationTime)) {
			setNextCommunicationTime(next);
		}
	}

	/** Stops the periodic sync until a time is set again (setNextCommunicationTime/requestSync). */
	public synchronized void cancelAll() {
		setNextCommunicationTime(new Date(Long.MAX_VALUE));
	}

	/** Id of the vehicle device the worker is paired with; blank when none. */
	public String getActiveDeviceId() {
		return UserSettings.getString("emrm.pairedLicensePlateNumber");
	}
	
	@Override
	protected void doWork() throws Exception {
		logger.error("CommunicationService", "<<<<<<<<<<<,work: started, messageQueueSize="
				+ messageQueue.size()
				+ " MessageQueue.canProcess "
				+ messageQueue.isStalled()
				+ "  multiMediaMessageQueueSize="
				+ multimediaQueue.size()
				+ " MultimediaQueue.canProcess "
				+ multimediaQueue.hasChunkInProgress()
				+ ", sync="
				+ isSyncDue()
				+ ", gps="
				+ gpsPending +
							" isNetworkAvailable :  " + connectionFactory.isNetworkAvailable()+"......0");
		// The pass stops here by throwing, before any queue is touched.
		if(!connectionFactory.isNetworkAvailable()) {
			logger.error("CommunicationService", "Device is not connected to any Network...");
			lastSuccessTime = System.currentTimeMillis();
			throw new Exception("Device is not connected to any Network...");
		}
		// Loops while the service is neither stopped nor paused and there is work: a message head
		// for which isStalled is true, a multimedia chunk in progress, a due sync with an empty
		// message queue, or pending GPS.
		while (!isStopRequested() && !paused
						&& ((messageQueue.size() > 0 && messageQueue.isStalled())
								|| (multimediaQueue.size() > 0 && multimediaQueue
										.hasChunkInProgress())
								|| (isSyncDue() && messageQueue.size() == 0) || gpsPending)) {

			// GPS is uploaded first whenever the message head has a pending event or the
			// multimedia queue can send its next item.
			if (!gpsPending
					&& (messageQueue.hasPendingEvent() || multimediaQueue
							.canSendNext())) {
				gpsPending = true;
			}
			logger.error("CommunicationService",
					"<<<<<<<<<<<<<<work: started, messageQueueSize="
							+ messageQueue.size()
							+ " MessageQueue.canProcess "
							+ messageQueue.isStalled()
							+ "  multiMediaMessageQueueSize="
							+ multimediaQueue.size()
							+ " MultimediaQueue.canProcess "
							+ multimediaQueue.hasChunkInProgress()
							+ ", sync="
							+ isSyncDue()
							+ ", gps="
							+ gpsPending +
							" isNetworkAvailable :  " + connectionFactory.isNetworkAvailable()+".......1");
			// The same lazily built task object runs on every iteration.
			Task proc = getProcessingTask();
			proc.execute();
			logger.error("CommunicationService",
					"<<<<<<work: started, messageQueueSize="
							+ messageQueue.size()
							+ " MessageQueue.canProcess "
							+ messageQueue.isStalled()
							+ "  multiMediaMessageQueueSize="
							+ multimediaQueue.size()
							+ " MultimediaQueue.canProcess "
							+ multimediaQueue.hasChunkInProgress()
							+ ", sync="
							+ isSyncDue()
							+ ", gps="
							+ gpsPending +
							" isNetworkAvailable :  " + connectionFactory.isNetworkAvailable()+".......2");
		}
		lastNotificationTime = 0L;
		logger.debug("CommunicationService", "work: finished");
	}

	public Task getProcessingTask() {
		if (processingTask == null) {
			processingTask = new Task("Processing Communication Tasks") {
				@Override
				protected synchronized void doWork() throws Exception {
					// Sets a one-minute timeout for the GPS and message work; the multimedia step
					// switches it to -1 before uploading.
					setWaitTime(1000 * 60 * 1);
					if (gpsPending) {
						(new GpsUploadTask()).execute();
						gpsPending = false;
					}
					if (!messageQueue.isEmpty() && messageQueue.isStalled()) {
						messageQueue.runAll();
					}
					if (!multimediaQueue.isEmpty() && multimediaQueue.hasChunkInProgress() && !isStopRequested()) {
						setWaitTime(-1);
						multimediaQueue.runAll();
					}
					lastProcessedTime = System.currentTimeMillis();
					// The sync starts only once the message queue is empty. Its reason is then
					// consumed, so the next sync has none unless one is requested again.
					if (!isStopRequested() && isSyncDue()) {
						if (messageQueue.isEmpty()) {
							(new SyncTask(syncListener, pendingSyncReason))
									.execute();
							pendingSyncReason = null;
						}
					}
				}
			};
		}
		return processingTask;
	}

	public long getLastProcessedTime() {
		return lastProcessedTime;
	}

	@Override
	public void clearErrors() {
		logger.debug("CommunicationService", " ON Communication Success..");
		super.clearErrors();
		lastSuccessTime = System.currentTimeMillis();
		if (statusListener != null) {
			statusListener.onSuccess();
		}
	}

	@Override
	protected long getWaitTime() {
		long adjustedWaitTimeMS;

		// With default settings and locked user settings, errorCount 0 waits until
		// nextCommunicationTime with a 1000 ms minimum. One or 2 errors wait 300 s, 3 or 4 wait
		// 900 s, and 5 or more wait 1800 s. Unlocked settings use comm.freq.idle.period, 30 s by
		// default. Any negative result becomes 30 s.
		int aggrCnt = UserSettings.getInt("retry.aggressive.count", 2);
		int failCnt = UserSettings.getInt("retry.failure.count", 2);
		if (!Application.getInstance().getUserSettings().isLocked()) {
			int waitTime = DeviceProperties.getInstance().getInt(
					"comm.freq.idle.period", defaultPeriod);
			adjustedWaitTimeMS = waitTime * 1000;
		} else if (errorCount == 0) {
			adjustedWaitTimeMS = Math.max(//
					1000, // Sanity
					nextCommunicationTime.getTime()
							- System.currentTimeMillis() //
			);
		} else if (errorCount <= aggrCnt) {
			int waitTime = UserSettings.getInt("retry.aggressive", 5 * 60);
			adjustedWaitTimeMS = waitTime * 1000;
		} else if (errorCount <= aggrCnt + failCnt) {
			int waitTime = UserSettings.getInt("retry.failure", 15 * 60);
			adjustedWaitTimeMS = waitTime * 1000;
		} else {
			int waitTime = UserSettings.getInt("retry.level3", 30 * 60);
			adjustedWaitTimeMS = waitTime * 1000;
		}
		if (adjustedWaitTimeMS < 0) {
			adjustedWaitTimeMS = 30 * 1000;
		}
		return adjustedWaitTimeMS;
	}

	public long getLastUserActionTime() {
		return lastUserActionTime;
	}

	public int getMessageQueueSize() {
		return messageQueue.size();
	}

	public int getMultimediaQueueSize() {
		return multimediaQueue.size();
	}

	public void markGpsPending() {
		// Wakes the thread only when the flag changes, so repeated calls before the upload do not
		// wake it again.
		checkCommunicationStuck();
		if (!gpsPending) {
			gpsPending = true;
			wakeUp();
		}
	}

	public boolean isNetworkAvailable() {
		return connectionFactory.isNetworkAvailable();
	}

	@Override
	public void start() {
		// The queues exist only after start, and queueTask, queueMessage, doWork and the size
		// getters all need them. The message queue reloads persisted messages here.
		messageQueue = new CommunicationQueue();
		multimediaQueue = new MultiMediaQueue();
		startTime = new Date();
		UserSettings.removeSetting("XORA_DB_VERSION_OLD");
		super.start();
	}
	
	public int getRetryCount() {
		// The network-state receiver also reads this and forces a sync only when it is above zero.
		return errorCount;
	}

	/**
	 * Failed passes the backoff in getWaitTime goes through before its longest wait
	 * (retry.aggressive.count + retry.failure.count).
	 */
	public int getSyncCount() {
		return UserSettings.getInt("retry.aggressive.count", 2) + UserSettings.getInt("retry.failure.count", 2);
	}

	/** The longest backoff wait between passes, in seconds (retry.level3). */
	public int getSyncPeriod() {
		return UserSettings.getInt("retry.level3", 30 * 60);
	}
	
}
