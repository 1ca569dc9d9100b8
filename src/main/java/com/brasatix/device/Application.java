/*
 * Keeps one process-wide Application that drives the app lifecycle. On first run, start queues a
 * CompositeTask of initialization steps on the UiService from ServiceManager; later calls only
 * reset the UI and notify listeners. An int startup phase behind synchronized accessors decides
 * which path start takes and what isStarting and isRunning report: it is 0 at creation or reset, 1
 * once initialization is queued, 2 when the start task runs and 4 on shutdown. Pause, shutdown and
 * reset undo this state, and most other methods forward to the AppLauncher delegate.
 */
package com.brasatix.device;

import com.brasatix.biz.auth.ActivationSettings;
import com.brasatix.biz.auth.ActivationUser;
import com.brasatix.biz.auth.AuthTask;
import com.brasatix.device.communication.task.NotificationPollerTask;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.ExitTask;
import com.brasatix.device.system.ShutdownTask;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.CompositeTask;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.ui.UiService;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

public class Application {

	/**
	 * Set by the AppLauncher constructor or setInstance; getInstance throws until one of them has
	 * run.
	 */
	protected static Application instance;
	/**
	 * True from start until pause or reset, independent of startupPhase.
	 */
	private static boolean started;
	private static final Logger2 uiLogger = Logger2.getLogger("UIInfo");
	ActivationUser userSettings;
	ActivationSettings eng;
	int startupPhase = 0;
	private Timer timer = new Timer();

	/**
	 * LifecycleListener objects, notified in registration order; addListener skips duplicates.
	 */
	private Vector listeners = new Vector();
	private String launchSource = null;
	private String startType = null;
	/**
	 * -1 means no session has been marked, so recordSessionDuration stores nothing.
	 */
	private long sessionStartTime = -1;
	protected AppLauncher delegate;

	protected Application() {
	}

	public Application(AppLauncher delegate) {
		Application.instance = this;
		this.delegate = delegate;
	}

	public static Application getInstance() {
		if (instance == null) {
			throw new RuntimeException("Application has not been instantiated!");
		}
		return instance;
	}

	public static void setInstance(Application app) {
		instance = app;
	}

	/**
	 * Builds the startup tasks in order: register persistence, load settings, run the services'
	 * primary startup tasks, call a delegate hook, set phase 2 with a UI refresh, then optionally
	 * authenticate. Settings load before any task that reads UserSettings, such as the autosuspend
	 * check.
	 */
	@SuppressWarnings("unchecked")
	private CompositeTask buildInitTasks(
			final AuthTask.AuthListener authListener, boolean performAuth) {
		uiLogger.debug("Application", "in getInitializationTasks");
		CompositeTask tasks = new CompositeTask("Starting...");
		tasks.addTask(new Task("Validating Saved Data") {

			@Override
			public void doWork() {
			    ServiceManager manager = ServiceManager.getInstance();
				manager.registerService(manager.getPersistenceService());
			}
		});

		tasks.addTask(new Task("Loading User Settings") {

			@Override
			public void onComplete() {
				userSettings = new ActivationUser();
			}

			@Override
			public void doWork() {
				UserSettings.loadPersistentSettings();
				int persistedLogLevel = UserSettings.getInt("device.log.level",
						-1);
				// -1 is the default when the setting is unset, so the logger keeps its current
				// level.
				if (persistedLogLevel != -1) {
					Logger2.setLevel(persistedLogLevel);
				}
				Logger2.refreshConfig();
				DeviceProperties.getInstance().load();
			}
		});

		tasks.addAll(ServiceManager.getInstance().getPrimaryStartupTasks());

		tasks.addTask(new Task(
			Localizer.getInstance().getString("startuptask.startingtimers")) {
			@Override
			public void doWork() {
				delegate.onHooExit();
			}
		});

		tasks.addTask(new Task("Starting Application") {

			@Override
			protected void doWork() {
				setStartupPhase(2);
				// With autosuspend on, the wake provider is not refreshed here.
				if(!UserSettings.getBoolean("device.autosuspend", false)) {
					UiService wp = ServiceManager.getInstance().getWakeProvider();
					wp.refreshIfNeeded(true);
				}
			}
		});

		if (performAuth) {
			AuthTask authTask = new AuthTask(authListener);
			tasks.addTask(authTask);
		}

		return tasks;
	}

	public static boolean isStarted() {
		return started;
	}

	public static void setStarted(boolean started) {
		Application.started = started;
	}

	/**
	 * Sets the state of the engine.
	 */
	public void setEngineState(int state) {
		// markSessionStart relies on this forwarding to restart the expiry period.
		delegate.scheduleSessionExpiry(state);
		return;
	}

	public void setEngine(ActivationSettings setngs) {
		this.eng = setngs;
	}

	/**
	 * Starts the application, or resumes it if it is already started.
	 */
	public void start(AuthTask.AuthListener authListener) {
		start(authListener, false);
	}

	public void start(AuthTask.AuthListener authListener, boolean forceStart) {
		start(authListener, forceStart, true);
	}
	
	/**
	 * A nonzero phase without forceStart means resume. Otherwise the phase becomes 1 before the
	 * tasks are queued, so a second start while they are pending also resumes. For example, start
	 * after reset (phase 0) initializes again, while start at phase 2 only resumes. The tasks are
	 * enqueued rather than run, so start returns before initialization finishes.
	 */
	public void start(AuthTask.AuthListener authListener, boolean forceStart, boolean performAuth) {
		uiLogger.info("Application", "Starting application");
		Application.setStarted(true);
		
		if (getStartupPhase() != 0 && !forceStart) {
			uiLogger.info("Application", "Application already started");
			ServiceManager.getInstance().getWakeProvider().resetUi();
			for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
				LifecycleListener l = (LifecycleListener) e.nextElement();
				l.onResume();
			}
		} else {
			uiLogger.info("Application", "Starting application for the first time, forceStart = " + forceStart);
			setStartupPhase(1);
			
			UiService ui = ServiceManager.getInstance().getWakeProvider();
			ServiceManager.getInstance().registerService(ui);
			ui.enqueue(buildInitTasks(authListener, performAuth));
		}
		
		uiLogger.info("Application", "Started application");
	}

	public void setUserSettings(ActivationUser setngs) {
		this.userSettings = setngs;
	}

	public void addListener(LifecycleListener l) {
		if (!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}

	/**
	 * Setting the launch source
	 */
	public void setLaunchSource(String source) {
		this.launchSource = source;
	}

	/**
	 * Record the event
	 */
	public void recordEvent(String action, String label) {
		delegate.showMessage(action, label);
	}

	/**
	 * Sets phase 4 before choosing a path, so isStarting and isRunning both report false. A hard
	 * reset runs the stop tasks followed by an ExitTask on the calling thread and logs any
	 * exception; otherwise a ShutdownTask is queued on the UiService.
	 */
	public void shutdown(boolean hardReset, String shutdownType) {
		// record app duration
		this.recordSessionDuration();
		delegate.setAutoStartAlarm();
		setStartupPhase(4);
        uiLogger.debug("Application", "Application exited. Shutdown type is : " + shutdownType);
        Logger2.flush(false);
        
		if (hardReset) {
			CompositeTask shutDownTasks = ServiceManager.getInstance().getStopTasks();
			
			shutDownTasks.addTask(new ExitTask());
			
			try {
				shutDownTasks.execute();
			} catch (Exception ex) {
				uiLogger.error("Application", "Error shutting down", ex);
			}
		} else {
			ServiceManager.getInstance().getWakeProvider().enqueue(new ShutdownTask(true, shutdownType));
		}
	}

	/**
	 * track event
	 */
	public void trackEvent(boolean timed, String action, String label) {
		delegate.deactivate(timed, action, label);
	}
	
	/**
	 * Leaves startupPhase unchanged, so the next start resumes instead of reinitializing.
	 */
	public void pause() {
		uiLogger.info("Application", "Application paused");
		Application.setStarted(false);
		ServiceManager.getInstance().getWakeProvider().clearUi();
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			LifecycleListener l = (LifecycleListener) e.nextElement();
			l.onPause();
		}
	}

	public synchronized void setStartupPhase(int phase) {
		startupPhase = phase;
	}

	/**
	 * Copies and saves the password expiry date only when the two PINs match.
	 */
	public void updateUserSettings(ActivationUser u) {
		if (u.getPin().equals(getUserSettings().getPin())) {
			getUserSettings().setPasswordExpiryDate(u.getPasswordExpiryDate());
			getUserSettings().savePasswordExpiryDate();
		}
	}

	public void removeListener(LifecycleListener l) {
		listeners.removeElement(l);
	}

	public void setStartType(String startType) {
		this.startType = startType;
	}
	
	public void notifyPaused() {
		// A false supports.notifyPaused property (default true) suppresses both the delegate call
		// and the pause.
		if(DeviceProperties.getInstance().getBoolean("supports.notifyPaused", true)) {
			delegate.moveToBackground();
			pause();
		}
	}
	
	public void flushState() {
		delegate.scheduleStartAlarm();
	}
	
	public void markSessionStart() {
		this.sessionStartTime = System.currentTimeMillis();
		int currentPeriod = UserSettings.getInt("pref.device.session.expiry.period", 0);
		// 0 first, so the period starts again from now even when it is unchanged (after an expiry).
		this.setEngineState(0);
		this.setEngineState(currentPeriod);
	}
	
	public void refreshEngine() {
		delegate.updateSettings();
	}
	
	/**
	 * Stores the milliseconds since markSessionStart; a start at 1,000 and a call at 61,000 store
	 * 60,000. The start time is not reset, so repeat calls measure from the same point.
	 */
	public void recordSessionDuration() {
		if(sessionStartTime != -1) {
			UserSettings.setLong("device.app.duration", (System.currentTimeMillis() - sessionStartTime));
		}
	}
	
	public Timer getTimer() {
		return timer;
	}
	
	/**
	 * Acts only when device.autosuspend is set, and hands notifyPaused to the wake provider's post
	 * instead of calling it directly.
	 */
	public void autoSuspend() {
		if(UserSettings.getBoolean("device.autosuspend", false)) {
			uiLogger.info("Application", "Autosuspending application");
			ServiceManager.getInstance().getWakeProvider().post(new Runnable() {

				@Override
				public void run() {
					Application.this.notifyPaused();					
				}});
		}
	}

	/**
	 * @return the delegate
	 */
	public AppLauncher getDelegate() {
		return delegate;
	}

	/**
	 * @return the startupPhase
	 */
	public synchronized int getStartupPhase() {
		return startupPhase;
	}
	
	/**
	 * True for every phase except 0, 4 and 5, so phases 1, 2 and 3 count as starting.
	 */
	public boolean isStarting() {
		boolean starting = true;
		switch(getStartupPhase()) {
		case 0:
		case 4:
		case 5:
			starting = false;
			break;
		}
			
		return starting;
	}

	/**
	 * False only for phases 3 and 4, so phase 0 before any start counts as running.
	 */
	public boolean isRunning() {
		boolean running = true;
		switch(getStartupPhase()) {
		case 3:
		case 4:
			running = false;
			break;
		}
		return running;
	}
	
	public ActivationUser getUserSettings() {
		if (this.userSettings == null) {
			this.userSettings = new ActivationUser();
		}
		return this.userSettings;
	}
	
	public ActivationSettings getEngine() {
		if (this.eng == null) {
			this.eng = new ActivationSettings();
		}
		return this.eng;
	}
	
	
	/**
	 * False only when eula.text is non-blank and no display time is stored; blank text or a stored
	 * time gives true.
	 */
	public boolean shouldShowEula() {
		boolean isMessageNull = true;
		String eulaText = UserSettings.getString("eula.text");
		if (!StringUtils.isBlank(eulaText)) {
			isMessageNull = false;
		}
		
		String eulaDisplayTime = UserSettings.getString("verizon.eula.display.event.time");

		if (!isMessageNull) {
			if(eulaDisplayTime != null){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * The message counts only when it is non-blank and differs from its own key; the result is
	 * false only in that case and when no StartupMessageDisplayEventTime is stored.
	 */
	public boolean shouldShowTerms() {
		boolean isMessageNull = true;
		String terms = Localizer.getInstance().getString(
				"acceptterms.message");
		if (!StringUtils.isBlank(terms)
				&& !Localizer.getInstance()
						.getString("acceptterms.message")
						.equals("acceptterms.message")) {
			isMessageNull = false;
		}
		String startupDisplay = UserSettings
				.getString("StartupMessageDisplayEventTime");

		if (!isMessageNull) {
			if (startupDisplay != null) {
				return true;
			}
			return false;
		}

		return true;
	}	

	/**
	 * Drops the cached engine and user settings so the getters rebuild them, clears saved
	 * settings, the started flag and the service registry, and returns to phase 0 so the next
	 * start initializes again.
	 */
	public void reset() {
		NotificationPollerTask.stop();
		this.eng = null;
		this.userSettings = null;
		UserSettings.clear();
		Application.setStarted(false);
		this.setStartupPhase(0);
		ServiceManager.clear();
		delegate.shutdown();
	}

	
	public void resumeEngine() {
		delegate.stopMotionDetection();
		
	}
	
	public void stopEngine() {
		delegate.refreshFcmRegistration();
		
	}

	public String getLaunchSource() {
		return this.launchSource;
	}
	
	public void releaseEngine() {
		this.delegate.onHooExit();
		
	}

	public String getStartType() {
		if (StringUtils.isBlank(startType)) {
			return "APP_START_TYPE_MANUAL";
		}
		return startType;
	}

	/**
	 * onResume fires from start's resume path and onPause from pause.
	 */
	public interface LifecycleListener {

		void onResume();

		void onPause();
	}

	
}
