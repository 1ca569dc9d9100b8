/*
 * Runs as a long-lived Android service that starts the application and owns its device-facing
 * services. onCreate publishes the static instance and context, installs crash handling and
 * logging, and looks up startForeground and stopForeground by reflection. Each onStartCommand
 * passes its intent to handleIntent. That method either reopens the activity, or, the first time
 * an activity or application is present, builds the Application, wires the providers into
 * ServiceManager, loads settings and starts activation. It then posts the foreground notification.
 * The AppLauncher methods add start and end-of-shift alarms, message and deactivation dialogs or
 * notifications, settings refresh and shutdown.
 */
package com.brasatix.device;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.samsung.android.sdk.SsdkVendorCheck;
import com.streetsmart.feature.R;
import com.brasatix.biz.auth.ActivationFlow;
import com.brasatix.biz.auth.AuthTask;
import com.brasatix.biz.form.FieldFactory;
import com.brasatix.biz.home.SyncAppBarItem;
import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.device.barcode.BarcodeScanner;
import com.brasatix.device.barcode.IntentBarcodeScanner;
import com.brasatix.device.biometric.AndroidBiometricProvider;
import com.brasatix.device.biometric.BiometricProvider;
import com.brasatix.device.biometric.SamsungBiometricProvider;
import com.brasatix.device.bluetooth.BluetoothAdapterWrapper;
import com.brasatix.device.bluetooth.BluetoothHandler;
import com.brasatix.device.camera.AndroidCameraProvider;
import com.brasatix.device.camera.MediaProvider;
import com.brasatix.device.cardreader.PrintekCardReader;
import com.brasatix.device.communication.AndroidNetworkConnector;
import com.brasatix.device.communication.CommunicationNotifier;
import com.brasatix.device.communication.CommunicationService.CommunicationCallback;
import com.brasatix.device.communication.ConnectionFactory;
import com.brasatix.device.communication.FilterRegistry;
import com.brasatix.device.communication.task.ConfigDownloadTask;
import com.brasatix.device.communication.task.DeviceEventTask;
import com.brasatix.device.communication.task.FcmRegistrationTask;
import com.brasatix.device.communication.task.NotificationManager2;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.communication.task.SyncTask.SyncCallback;
import com.brasatix.device.communication.task.SyncTask.SyncStatus;
import com.brasatix.device.directions.DirectionsProvider;
import com.brasatix.device.directions.GoogleNavigationProvider;
import com.brasatix.device.directions.InternalRoutingProvider;
import com.brasatix.device.gps.AndroidGpsProvider;
import com.brasatix.device.gps.FusedLocationProvider;
import com.brasatix.device.gps.GpsProvider;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.notification.HOOactionReceiver;
import com.brasatix.device.notification.FcmFilterRegistry;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.persistence.SqlitePersistenceProvider;
import com.brasatix.device.phone.AndroidPhoneProvider;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.ClearDataTask;
import com.brasatix.device.system.ExitTask;
import com.brasatix.device.system.service.AlarmWaitProvider;
import com.brasatix.device.system.service.CommunicationAlarmReceiver;
import com.brasatix.device.system.service.GpsAlarmReceiver;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.CompositeTask;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.WaitDialogController;
import com.brasatix.device.util.BatteryEvent;
import com.brasatix.device.util.CrashReporter;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.FileLogger;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.PreferenceStore;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

/**
 * This will run in the background till the application is active.
 * Manages all the device interactions.
 */
public class BackgroundService extends Service implements AppLauncher {

	private static final Logger2 logger = Logger2.getLogger("UIInfo");

	/**
	 * Set in onCreate; resumeStart starts the activity through it, so those calls need the service
	 * to have been created first.
	 */
	public static BackgroundService instance;
	public static Context appContext;

	/**
	 * Null until handleIntent builds it, and set back to null by shutdown; while it is null,
	 * handleIntent takes the full startup path.
	 */
	Application application;
	private NotificationManager notificationManager;	//Manager to manage the status bar notification
	/**
	 * Resolved by reflection in onCreate; when null, the compat methods fall back to posting or
	 * cancelling a plain notification.
	 */
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	/**
	 * Argument arrays reused for every reflective call: start takes an int id and a Notification,
	 * stop takes one boolean.
	 */
	private Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];
	private static final Class[] startForegroundParamTypes = new Class[] {
	    int.class, Notification.class
	};
	private static final Class[] stopForegroundParamTypes = new Class[] {
	    boolean.class
	};
	/**
	 * Set by deactivate after it shows its dialog and cleared on each onStartCommand;
	 * showDeactivateDialog shows nothing while it is true.
	 */
	private boolean uiShown;

	/**
	 * Schedules a one-shot broadcast to BackgroundServiceReceiver carrying the action, at an
	 * absolute wall-clock time in ms. With FLAG_UPDATE_CURRENT, a later call with the same action
	 * and request code yields the same PendingIntent, so its alarm replaces the earlier one;
	 * setAutoStartAlarm uses code 0 for the one-minute start and 1 for the next-shift start so
	 * both can be pending.
	 */
	private void scheduleAlarm(long time, String action, int requestCode){
		// A blank action gives the receiver nothing to match, so no alarm is set.
		if(StringUtils.isBlank(action)){
			return;
		}
	
		logger.debug("BackgroundService","Scheduling alarm at "+ new Date(time) + "  With Action : " + action);

		Intent intent = new Intent(getApplicationContext(), BackgroundServiceReceiver.class);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode,
				intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// setAlarmClock fires at the exact time even when the device idles on API 23 and later; it
		// is skipped when the debug flag is set, which the receiver sets on devices without a
		// touch screen.
		if(!DeviceUtils.isDebugFlag() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, pendingIntent), pendingIntent);
		} else{
			// RTC_WAKEUP wakes the device at the wall-clock time; on newer platforms delivery may
			// be inexact.
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		}
	}

	/**
	 * Stores the boolean under a key equal to the preferences file name, so each flag lives in its
	 * own file of that name; readers below use the same name for file and key. commit writes
	 * synchronously before returning.
	 */
	private void savePreference(String preferenceName, boolean booleanPreferenceValue) {
		logger.trace("BackgroundService", "Preference Name = " + preferenceName + " preference Value = " +booleanPreferenceValue);
		SharedPreferences userPref = getSharedPreferences(preferenceName, 0);
		SharedPreferences.Editor editor = userPref.edit();
		editor.putBoolean(preferenceName, booleanPreferenceValue);
		editor.commit();
	}

	/**
	 * Reloads the persistent settings and downloads the device properties from the server
	 * if they have not been downloaded yet.
	 */
	private void checkAndDownloadDeviceSettings() {
		logger.debug("BackgroundService","checkAndDownloadDeviceSettings");
		// The database must be open before the settings load, and the communication service
		// running before a task is queued; services already running are left as they are.
		ServiceManager.getInstance().registerService(ServiceManager.getInstance().getPersistenceService());
		ServiceManager.getInstance().registerService(ServiceManager.getInstance().getCommunicationService());
		UserSettings.loadPersistentSettings();

		// Downloads when the properties are not loaded or the downloaded flag is absent or false;
		// onComplete sets the flag to 1 and saves, so later starts skip the download.
		if (!DeviceProperties.isLoaded() || !DeviceProperties.getInstance().getBoolean("device.properties.downloaded", false)) {
			ServiceManager.getInstance().getCommunicationService().queueTask(new ConfigDownloadTask((short) 1) {
				@Override
				public void onComplete() {
					DeviceProperties.setProperty("device.properties.downloaded", "1");
					DeviceProperties.getInstance().save();
				}
			});
		}
	}

	/**
	 * Creates the directions providers: in-app routing on non touch screen devices,
	 * maps navigation otherwise.
	 * 
	 * @return array of directions providers
	 */
	private DirectionsProvider[] createHandlers() {
		// Providers sit at fixed indexes: in-app routing at index 2 or maps navigation at index 3,
		// the other slots null. When the activity does not exist yet, the touch-screen branch is
		// taken.
		if (NativeActivity.instance != null && !NativeActivity.instance.isTouchScreenDevice()) {
			return new DirectionsProvider[] {null, null, new InternalRoutingProvider(), null};
		}
		return new DirectionsProvider[] {null, null, null, new GoogleNavigationProvider()};
	}

	/**
	 * Initialize the supported services/top level objects of the application
	 * In addition to setting the reference, initialize some of the top level objects
	 */
	protected void initServices() {
		// Wires every provider into the ServiceManager singleton; handleIntent calls it once per
		// Application, before the settings download that queues on the communication service
		// configured here.
		ServiceManager serviceManager = ServiceManager.getInstance();

		// Setting the UI providers
		serviceManager.setUiHandlers(new WaitDialogController(), new FieldFactory());
		serviceManager.registerService(serviceManager.getWakeProvider());

		// Init persistence provider if needed
		if (serviceManager.getPersistenceService() == null) {
			serviceManager.setRecordStore(new SqlitePersistenceProvider(this));
		}
		serviceManager.registerService(serviceManager.getPersistenceService());

		// Setting the location providers
		GpsProvider[] gpsProviders;
		AlarmWaitProvider gpsAlarmProvider;
		// With Play services, the fused provider comes first and raw GPS second; otherwise only
		// raw GPS is used. Both branches build the same alarm wait provider named gps.
		if(FusedLocationProvider.isPlayServicesAvailable()) {
			gpsProviders = new GpsProvider[] {
			    new FusedLocationProvider(this),// Fused implementation should be first
				new AndroidGpsProvider(LocationManager.GPS_PROVIDER, this)
			};
			gpsAlarmProvider = new AlarmWaitProvider(this, "gps", GpsAlarmReceiver.class);
		} else{
			gpsProviders = new GpsProvider[] { new AndroidGpsProvider(LocationManager.GPS_PROVIDER, this) };
			gpsAlarmProvider = new AlarmWaitProvider(this, "gps", GpsAlarmReceiver.class);
		}
		serviceManager.setGpsProviders(gpsProviders, gpsAlarmProvider);

		// Setting Communication Providers
		ConnectionFactory[] connectors = new ConnectionFactory[] { new AndroidNetworkConnector() };
		serviceManager.setCommunicationProviders(connectors,
				new AlarmWaitProvider(this, "CommunicationService", CommunicationAlarmReceiver.class));
		// Registered on this service's context, so the connectivity receiver gets broadcasts only
		// while that context is alive.
		registerReceiver(new com.brasatix.device.communication.AndroidNetworkStateChangeReceiver(), new android.content.IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		// Setting Phone Provider
		serviceManager.setPhoneProvider(new AndroidPhoneProvider(this));

		// Stop the location service if it is running
		if (serviceManager.getGpsService() != null && serviceManager.getGpsService().isRunning()) {
			serviceManager.getGpsService().stop();
		}
		
		//Setting the Server Side Filters.
		FilterRegistry[] filterProviders = new FilterRegistry[] { new FcmFilterRegistry()};
		serviceManager.setNotificationProviders(filterProviders, new CommunicationNotifier());

		// Setting Direction Providers
		DirectionsProvider[] directionsProviders = createHandlers();
		serviceManager.setDirectionsProviders(directionsProviders);

		// Setting Barcode Scanners
		BarcodeScanner[] barcodeProviders = new BarcodeScanner[] { null, null, IntentBarcodeScanner.getInstance(),};
		serviceManager.setBarcodeScanners(barcodeProviders);

		// Setting Media Providers
		MediaProvider[] mediaProviders = new MediaProvider[] {new AndroidCameraProvider()};
		serviceManager.setMediaProvider(mediaProviders);

		// Setting Bluetooth Providers
		BluetoothHandler bluetoothHandler = null;
		PrintekCardReader printekCardReader = null;
		// Class.forName probes for the Bluetooth API. If it is missing, the handler and card
		// reader stay null and are still handed to ServiceManager as null.
		try {
			Class.forName("android.bluetooth.BluetoothAdapter");
			BluetoothAdapterWrapper adapterWrapper = new BluetoothAdapterWrapper();

			bluetoothHandler = new BluetoothHandler(adapterWrapper);
			printekCardReader = new PrintekCardReader(adapterWrapper);
		} catch(ClassNotFoundException classNotFoundException) {
			logger.debug("BackgroundService", "Bluetooth is not supported on the device");
		}
		serviceManager.setBluetoothHandler(bluetoothHandler);
		serviceManager.setCardReader(printekCardReader);

		// Setting Communication/Sync status Listeners
		serviceManager.getCommunicationService().setSyncListener(new NotificationManager2());

		// Setting the listener if NativeActivity is created
		if (NativeActivity.instance != null) {
			ServiceListener serviceListener = new ServiceListener();
			serviceManager.getCommunicationService().setStatusListener(serviceListener);
			serviceManager.getCommunicationService().addSyncCallback(serviceListener);
		}

		BiometricProvider biometricProvider = selectProvider(this);
		serviceManager.setBiometricProvider(biometricProvider);
	}

	/**
	 * Calls stopForeground(true) by reflection, which also removes the notification; without the
	 * method it cancels the notification with this id. Invocation errors are only logged.
	 */
	void stopForegroundCompat(int id) {
		logger.debug("BackgroundService","stopForegroundService");
		if (stopForegroundMethod != null) {
			stopForegroundArgs[0] = Boolean.TRUE;
			try {
				stopForegroundMethod.invoke(this, stopForegroundArgs);
			} catch (InvocationTargetException e) {
				logger.debug("BackgroundService","Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				logger.debug("BackgroundService","Unable to invoke stopForeground", e);
			}
			return;
		}

		notificationManager.cancel(id);
	}

	/**
	 * Calls startForeground by reflection with the id and notification; without the method it only
	 * posts the notification. handleIntent passes the app name string id as the notification id,
	 * and onDestroy stops with that same id.
	 */
	void startForegroundCompat(int id, Notification notification) {
		logger.debug("BackgroundService","startForegroundService");
		if (startForegroundMethod != null) {
			startForegroundArgs[0] = id;
			startForegroundArgs[1] = notification;
			try {
				startForegroundMethod.invoke(this, startForegroundArgs);
			} catch (InvocationTargetException e) {
				logger.debug("BackgroundService","Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				logger.debug("BackgroundService","Unable to invoke startForeground", e);
			}
			return;
		}

		notificationManager.notify(id, notification);
	}
	
	/**
	 * Handles one start intent; null is ignored. Without the activity, the two START_APP_UI
	 * actions reopen it and return. With neither activity nor application, nothing happens. The
	 * first time either is present, the application is built and initialised; afterwards only
	 * foreground intents restart it. Both paths end by posting the foreground notification.
	 */
	void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		boolean isForeground = intent.getBooleanExtra("foreground", false);
		logger.debug("BackgroundService", "Starting with intent " + action + ", foreground " + isForeground + " intent  " + intent.toString() +" extras " + intent.getExtras() + "  application " + application);

		if(NativeActivity.instance==null){
			if("START_APP_UI".equals(action)){
				logger.info("BackgroundService", "Starting the activity for Auto Start..."); // Log the auto start enabling reason
				resumeStart(null, "APP_START_TYPE_LOCAL_START");
				return;
			} else if("START_APP_UI_POWER_UP".equals(action)){
				logger.info("BackgroundService", "Device is rebooted start the activity...");
				SharedPreferences userPref;
				userPref = getSharedPreferences("launchAppOnPowerUP", 0);
				// Example: with the flag false, the service only logs and returns, leaving the
				// activity closed.
				if(userPref.getBoolean("launchAppOnPowerUP",false)){
					resumeStart(null, "APP_START_TYPE_AUTO_LAUNCH_POWER_UP");
					return;
				} else {
					logger.info("BackgroundService", "Device is rebooted. User logged off application");
					return;
				}
			}
		}
		
		// Other actions with no activity and no earlier start end here, so nothing is initialised
		// without a UI.
		if (NativeActivity.instance == null && application == null) {
			return;
		}

		if (application == null) {
			// Startup code needs to go here ...
			logger.debug("BackgroundService", "Initializing Application");
			// The Application is published before the services are wired. Styles, colours and the
			// localizer come after them, and the settings download comes last because it queues a
			// task on the communication service.
			application = new Application(this);

			if (NativeActivity.instance != null) {
				application.setLaunchSource(NativeActivity.instance.notificationId);
				application.setStartType(NativeActivity.instance.invocationType);
			}
			Application.setInstance(application);

			initServices();
			
			ViewStyler.init();
			Colors.init();
			Localizer.getInstance();

			checkAndDownloadDeviceSettings(); //Download the device settings from the server

			//This checks if the application was started through the power-up
			if("APP_START_TYPE_AUTO_LAUNCH_POWER_UP".equals(NativeActivity.instance.invocationType)){
				DeviceEventTask.submit(BatteryEvent.POWER_UP, new Date());
			}

			if(isForeground){
				ServiceManager.getInstance().getWakeProvider().refreshIfNeeded(true);
			}

			boolean hasStarted = false;
			
			// AUTO_START_SERVICES runs the full start with the activation flow; any other action
			// only registers the flow as a listener and sets isIconNotReq to false.
			if ("AUTO_START_SERVICES".equals(action)) {
				logger.info("BackgroundService", "XORA_DEBUG: Background service Application ACTION_AUTO_START");
				application.start(new ActivationFlow(), hasStarted, false);
			} else {
				logger.info("BackgroundService", "XORA_DEBUG: Background service already started");
				application.addListener(new ActivationFlow());
				savePreference("isIconNotReq", false);
			}

			//Clear the app launched flag
			SharedPreferences userPref = getSharedPreferences("isAppLaunched", 0);
			if (userPref.getBoolean("isAppLaunched", false)) {
				savePreference("isAppLaunched", false);
			}
		} else {
			// Later intents matter only when foreground. The start type is refreshed before start,
			// and the launch source only when a notification id is present.
			if (isForeground) {
				if (NativeActivity.instance != null) {
					application.setStartType(NativeActivity.instance.invocationType);
				}
				application.start(new ActivationFlow(), isForeground);

				if (NativeActivity.instance != null && !StringUtils.isEmpty(NativeActivity.instance.notificationId)) {
					application.setLaunchSource(NativeActivity.instance.notificationId);
				}
				ServiceManager.getInstance().getWakeProvider().refreshIfNeeded(true);
			}
		}

		//build foreground notification to display service icon
		if(Build.VERSION.SDK_INT >= 8){
			boolean isIconNotRequired = false;
			int appTextId = R.string.app_name;

			// A set isIconNotReq flag is consumed here by resetting it to false; setAutoStartAlarm
			// sets it when scheduling the next-shift start.
			SharedPreferences notificationPref= getSharedPreferences("isIconNotReq", 0);
			isIconNotRequired = notificationPref.getBoolean("isIconNotReq",false);

			Notification.Builder builder;
			// API 26 and later require a channel id, taken from the default channel string
			// resource.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				NotificationHelper notificationHelper = new NotificationHelper(this);
				builder = new Notification.Builder(this, getString(R.string.notification_channel_default));
			} else {
				builder = new Notification.Builder(this);
			}

			if (isIconNotRequired) {
				savePreference("isIconNotReq", false);
			}
			builder.setSmallIcon(R.drawable.status_icon);
			builder.setContentTitle(getText(appTextId));
			// Feature-phone wording is used only when the activity exists and reports no touch
			// screen.
			builder.setContentText(getText((NativeActivity.instance == null || NativeActivity.instance.isTouchScreenDevice()) ? (R.string.notification_status_text):(R.string.notification_status_text_feature)));
			// Tapping the notification opens NativeActivity.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, NativeActivity.class), 0));

			Notification notification;
			// build() is used from API 17 on, and the older getNotification below that.
			if (Build.VERSION.SDK_INT > 16) {
				notification = builder.build();
			} else {
				notification = builder.getNotification();
			}
		
			startForegroundCompat(appTextId, notification);		
		}
	}
	
	/**
	 * Starts NativeActivity from the service as a new task, because a service has no task to
	 * launch into; nothing happens if the activity already exists. The start type goes in
	 * INVOCATION_TYPE, and a non-blank notification id in NOTIFICATION_ID. It goes through the
	 * static instance, so the service must have been created.
	 */
	@Override
	public void resumeStart(String notificationId, String appStartType) {
		logger.debug("BackgroundService", "Resume Start called.");
		if (NativeActivity.instance == null) {
			logger.debug("BackgroundService", "NativeActivity is not running, lets start it.");
			final Intent intent = new Intent(BackgroundService.instance, NativeActivity.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("INVOCATION_TYPE", appStartType);
			if(!StringUtils.isBlank(notificationId)){
				intent.putExtra("NOTIFICATION_ID", notificationId);
			}
		
			BackgroundService.instance.startActivity(intent);
		}	
	}

	/**
	 * Shows the deactivation dialog once the application is started, otherwise posts a notification.
	 */
	@Override
	public void deactivate(boolean reset, String errorTitleText, String errorDescText ) {
		if (Application.isStarted()) {
			showDeactivateDialog(reset, errorTitleText, errorDescText);
			// Marks the dialog as shown, so a further deactivate in the same start command does
			// not stack another dialog; onStartCommand clears it.
			uiShown = true;
		} else {
			// Notification ids: 11 for a reset, 12 otherwise
			int notificationId  = 12;
			if(reset) {
				notificationId  = 11;
			}
			NotificationHelper notificationHelper = new NotificationHelper(this);
			notificationHelper.show(notificationId, Localizer.getInstance().localize(errorTitleText), errorDescText);
		}

		// If there is a startup message, display it now
		if (ServiceManager.getInstance().getNotificationService().hasPendingNotifications()) {
			ServiceManager.getInstance().getNotificationService().processQueue(this);
		}
	}

	/**
	 * Example: at 09:59:30.250, setting MILLISECOND to 60000 lets the lenient Calendar carry it
	 * into seconds, giving 10:00:30.000 as the time checked. If that is within operating hours and
	 * auto start is on, START_APP_UI fires a minute from now with request code 0. Otherwise, with
	 * auto start on, isIconNotReq is set and the alarm goes to the next shift start with code 1.
	 * With auto start off, nothing is scheduled.
	 */
	@Override
	public void setAutoStartAlarm() {
		logger.debug("BackgroundService","setAutoStartAlarm");

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 60000);

		if(TimecardActionManager.getInstance().isWithinOperatingHours(calendar.getTime()) && UserSettings.getBoolean("device.autostart", false)){
			scheduleAlarm((System.currentTimeMillis() + 60000L), "START_APP_UI", 0);
		} else {
			if(UserSettings.getBoolean("device.autostart", false)){
				savePreference("isIconNotReq", true);
				scheduleAlarm(TimecardActionManager.getInstance().getNextShiftStart().getTime(), "START_APP_UI", 1);
			}
		}
	}

	/**
	 * Delegates to the activity, so NativeActivity.instance must be non-null.
	 */
	@Override
	public void scheduleSessionExpiry(int interval) {
		NativeActivity.instance.scheduleSessionExpiry(interval);
	}

	/**
	 * Prefers the platform biometric provider when available, then the vendor provider on that
	 * vendor's devices when available. If neither is available, it still returns the platform
	 * provider, so the result is never null.
	 */
	public BiometricProvider selectProvider(Context context){
		BiometricProvider androidBiometricProvider = new AndroidBiometricProvider(context);

		if(androidBiometricProvider.isAvailable()){
			return androidBiometricProvider;
		}

		if(SsdkVendorCheck.isSamsungDevice()) {
			BiometricProvider samsungBiometricProvider = new SamsungBiometricProvider(context);

			if (samsungBiometricProvider.isAvailable()){
				return samsungBiometricProvider;
			}
		}

		return androidBiometricProvider;
	}

	/**
	 * Custom message display. Shows a dialog once the application is started, otherwise a notification.
	 */
	@Override
	public void showMessage(String title, String message) {
		// Nothing is shown unless the wake provider exists and is running.
		if(ServiceManager.getInstance().getWakeProvider() == null || !ServiceManager.getInstance().getWakeProvider().isRunning())
			return;

		// A started app shows a dismiss-only dialog; otherwise notification id 14 carries the
		// localized title and the raw message.
		if (Application.isStarted()) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			final MessageDialog config = new MessageDialog(title, message, "confirm.ok", onClickListener);
			DialogManager.getInstance().showDialog(config);

		} else {
			NotificationHelper notificationHelper = new NotificationHelper(this);
			notificationHelper.show(14, Localizer.getInstance().localize(title), message);
		}
	}

	/**
	 * On OK, queues one composite task on the wake provider: clear data when reset is true, then
	 * the stop tasks, then exit. The dialog appears only while uiShown is false. Any open dialog
	 * tracked by DialogManager is first dismissed and its references cleared, so this dialog
	 * replaces it.
	 */
	public void showDeactivateDialog(boolean reset, String errorTitleText, String errorDescText) {

		// Send a reset confirmation dialog using the screen manager
		final boolean logic = reset;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CompositeTask resetTask = new CompositeTask("Deactivate Device.");
				if(logic){
					resetTask.addTask(new ClearDataTask());
				}
				resetTask.addTask(ServiceManager.getInstance().getStopTasks());
				resetTask.addTask(new ExitTask());
				ServiceManager.getInstance().getWakeProvider().enqueue(resetTask);
			}
		};

		final MessageDialog config = new MessageDialog(errorTitleText, errorDescText, "confirm.ok", onClickListener);
		if (!uiShown) {

			if (DialogManager.getInstance().dialog != null && DialogManager.getInstance().currentDialog != null) {
				DialogManager.getInstance().dialog.dismiss();
				DialogManager.getInstance().dialog = null;
				DialogManager.getInstance().currentDialog = null;
			}
			DialogManager.getInstance().showDialog(config);
		}
	}

	@Override
	public void onHooExit() {
		// The HOO exit is handled only by arming the end-of-shift alarm.
		scheduleHooExitAlarm();
	}

	@Override
	public void scheduleStartAlarm() {
		// Uses the same action and request code 0 as setAutoStartAlarm's one-minute alarm, so the
		// two replace each other.
		scheduleAlarm((System.currentTimeMillis() + 60000L), "START_APP_UI", 0);
	}
	
	@Override
	public void shutdown() {
	
		// Teardown order: drop the application, cancel notifications, clear dialog references,
		// finish the activity, stop the service, then end the process with System.exit(0).
		application =  null;
		
		//Cancel all the notifications
		NotificationHelper.cancelAll();

		// Clearing all screen references
		DialogManager.reset();
		
		// Close the activity, if it is running
		if (NativeActivity.instance != null) {
			NativeActivity.instance.finish();
		}		
	
		//Stop the background service
		BackgroundService.this.stopSelf();

		//Finally exit the app
		System.exit(0);
	}
	
	/**
	 * Stop the motion detection task
	 */
	@Override
	public void stopMotionDetection() {
		// Monitoring is stopped only when the user settings offer drive detection and the auto
		// detection setting is on.
		if(Application.getInstance().getUserSettings().isDriveDetectionAvailable() && UserSettings.getBoolean("auto.drive.detection.setting", false)){
			TripMotionDetectionService.getInstance().stopMonitoring();
		}
	}
	
	/**
	 * Helper method to move the NativeActivity to back whenever possible.
	 */
	@Override
	public void moveToBackground() {
		if(NativeActivity.instance != null){
			// Passing true lets the task move back even when this activity is not the task root.
			NativeActivity.instance.moveTaskToBack(true);
		}
	}	

	@Override
	public void refreshFcmRegistration() {
		//Removing the old device token from the device settings
		String oldRegistrationID = UserSettings.getString("device.gcm.registrationid");
		if (!StringUtils.isBlank(oldRegistrationID)) {
			UserSettings.removeSetting("device.gcm.registrationid");

			// Send the old registration ID to the server
			FcmRegistrationTask fcmRegistrationTask = new FcmRegistrationTask(oldRegistrationID, 1);
			ServiceManager.getInstance().getCommunicationService().queueTask(fcmRegistrationTask);

			FCMReceiver.unregisterWithFcm();
		}
		PreferenceStore.saveBoolean("launchAppOnPowerUP", false);
	}

	/**
	 * Performs Sync and re-authenticates the application
	 */
	@Override
	public void updateSettings() {
		// Sync runs before the auth task, inside one composite task queued on the wake provider.
		CompositeTask compositeTask = new CompositeTask("Updating Settings...");
		compositeTask.addTask(new SyncTask(new NotificationManager2(), null));
		compositeTask.addTask(new AuthTask(new ActivationFlow()));
		ServiceManager.getInstance().getWakeProvider().enqueue(compositeTask);
	}

	/**
	 * Schedules an alarm at the HOO end time, handled by the HOO action receiver
	 */
	public void scheduleHooExitAlarm(){
		long timeToShiftEnd = TimecardActionManager.getInstance().getMillisUntilShiftEnd();

		logger.debug("BackgroundService","Scheduled HOO exit time = " + DateUtils2.formatDateTime(new Date(Calendar.getInstance().getTime().getTime() + timeToShiftEnd)));
		// Nothing is scheduled when the shift end is now or already past.
		if(timeToShiftEnd > 0){
			// Action ids: 101 auto shutdown, 102 location track consent
			int requestCode = 0;
			// Auto shutdown takes precedence over the consent alert; with neither, the code stays
			// 0 and the alarm still fires with actionId 0.
			if(UserSettings.getBoolean("device.autoshutdown", false)){
				requestCode = 101;
				logger.debug("BackgroundService", "Scheduling end of hoo alarm ");
			} else if (ServiceManager.getInstance().getGpsService().isLocationTrackingConsented()) {
				requestCode = 102;
				logger.debug("BackgroundService", "Scheduling end of hoo location track consent alert");
			}

			// The receiver gets actionId in the extras; the same value is the request code, so
			// each action has its own pending intent.
			Intent intent = new Intent(getApplicationContext(), HOOactionReceiver.class);
		    Bundle bundle = new Bundle();
		    bundle.putInt("actionId", requestCode);
	        intent.putExtras(bundle);
			AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode,
					intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			// Cancelling the matching pending intent first drops any earlier alarm for this action
			// before the new time is set.
			alarmManager.cancel(pendingIntent);

			if(!DeviceUtils.isDebugFlag() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Fire time is now plus the remaining millis. Example: 90 minutes left gives now +
				// 5,400,000 ms.
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(Calendar.getInstance().getTime().getTime() + timeToShiftEnd).getTime(), pendingIntent), pendingIntent);
			} else{
				alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(Calendar.getInstance().getTime().getTime() + timeToShiftEnd).getTime(), pendingIntent);
			}
		}
	}

	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		logger.trace("BackgroundService", "onBind");
		return null;
	}

	/**
	 * Runs before any onStartCommand. It publishes the static instance and context, and makes the
	 * crash reporter the default handler for all threads. The file logger is set only if no
	 * provider exists yet. On Froyo and later it resolves the foreground methods;
	 * NoSuchMethodException leaves both null, sending the compat methods to their notification
	 * fallbacks.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = this;
		logger.debug("BackgroundService", "onCreate");
		Thread.setDefaultUncaughtExceptionHandler(CrashReporter.getInstance());
		if (!Logger2.isProviderSet()) {
			Logger2.setProvider(new FileLogger());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				startForegroundMethod = getClass().getMethod("startForeground", startForegroundParamTypes);
				stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundParamTypes);
			} catch (NoSuchMethodException e) {
				// Running on an older platform.
				startForegroundMethod = stopForegroundMethod = null;
			}
		}
	}

	/**
	 * Stops foreground with the same id handleIntent used, re-arms the auto-start alarm so
	 * START_APP_UI can reopen the app later, and flushes the log.
	 */
	@Override
	public void onDestroy() {
		logger.trace("BackgroundService", "onDestroy");
		super.onDestroy();
		
		//Stop the foreground service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			stopForegroundCompat(R.string.app_name);
		}
		setAutoStartAlarm();
		Logger2.flush(false);
	}

	/**
	 * Called when the phone is running on low memory.
	 * Reports the event and shows a dialog to the user.
	 */
	@Override
	public void onLowMemory() {
		logger.error("BackgroundService", "Phone is running on low memory, notify the user.");

		//Call Garbage collector
		System.gc();
		// The event report and the dialog share one try, so a failure in either is logged and does
		// not escape the callback.
		try {
			DeviceEventTask.submit(BatteryEvent.LOW_MEMORY, new Date());
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			final MessageDialog lowMemoryConfig = new MessageDialog("info.title",
					Localizer.getInstance().localize("notify.lowmemory.title"), "confirm.ok", onClickListener);
			lowMemoryConfig.useErrorIcon();
			DialogManager.getInstance().showDialog(lowMemoryConfig);
		} catch (Exception e) {
			logger.debug("BackgroundService", "Error in displaying the low memory notification.", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("BackgroundService", "onStartCommand") ;
		// uiShown is reset for each start command before the intent is handled.
		uiShown = false ;
		// After the OS kills and restarts the service, the last intent is redelivered here, and
		// with application null again handleIntent reruns its startup path.
		handleIntent(intent);

		//Below code ensures the service automatically restarts if the service is terminated by Android OS
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Mirrors communication results on the sync app bar icon, checking each time that the icon
	 * exists. Success clears the error state, and failure stops the animation and sets it; sync
	 * completion resets the icon only while the activity is alive.
	 */
	private class ServiceListener implements SyncCallback, CommunicationCallback {

		@Override
		public void onSuccess() {
			SyncAppBarItem syncIcon = SyncAppBarItem.getInstance();

			if (syncIcon != null) {
				syncIcon.setErrorState(false);
			}
		}

		@Override
		public void onSyncComplete(SyncStatus status) {
			SyncAppBarItem syncIcon = SyncAppBarItem.getInstance();

			if (syncIcon != null && NativeActivity.instance != null) {
				syncIcon.resetAnimation();
				syncIcon.setErrorState(false);
			}
		}

		@Override
		public void onFailure() {
			SyncAppBarItem syncIcon = SyncAppBarItem.getInstance();

			if (syncIcon != null) {
				syncIcon.resetAnimation();
				syncIcon.setErrorState(true);
			}
		}
	}
}
