/*
 * Handles boot broadcasts and the app start alarms. On a boot, when launchAppOnPowerUP is set, it
 * arms a START_APP_UI_POWER_UP alarm back to itself 20 seconds later. On either START_APP_UI
 * action it opens NativeActivity with the matching invocation type. These actions return early
 * when BackgroundService is found running, except QUICKBOOT_POWERON below Froyo, which is only
 * logged.
 */
package com.brasatix.device;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.FileLogger;
import com.brasatix.device.util.Logger2;

import java.util.Date;
import java.util.List;

/**
 * Receives the boot broadcasts and the app start alarms and starts the application when needed.
 */
public class BackgroundServiceReceiver extends WakefulBroadcastReceiver {

	private static final Logger2 logger = Logger2.getLogger("UIInfo");
	/**
	 * Set at the start of each onReceive; startAppLocally reads it, so it must run after onReceive
	 * has stored the context.
	 */
	private Context context;

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT means a second boot broadcast replaces the pending
	 * alarm instead of adding one.
	 */
	private void scheduleAppStartOnBoot(Context context) {
		SharedPreferences userPref = context.getSharedPreferences("launchAppOnPowerUP", 0);
		boolean launchAppOnReboot = userPref.getBoolean("launchAppOnPowerUP",false);
		logger.debug("BackgroundServiceReceiver","Launch app on reboot pref value : " +launchAppOnReboot);
		if (launchAppOnReboot) {
			Intent intent = new Intent(context, BackgroundServiceReceiver.class);
			intent.setAction("START_APP_UI_POWER_UP");
			int requestCode = 0;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			long time = System.currentTimeMillis() + 20000L;
			logger.debug("BackgroundServiceReceiver", "Scheduling app start at "+ new Date(time));

			if(!DeviceUtils.isDebugFlag() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, pendingIntent), pendingIntent);
			} else{
				alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
			}
		}
	}

	/**
	 * Determine if the BackgroundService is currently running
	 *
	 * @return	True if the BackgroundService is running
	 */
	private boolean isServiceRunning(Context context) {
		// Lists up to 200 running services and matches on the BackgroundService class name; a null
		// list counts as not running.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(200);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo service : services) {
			if (BackgroundService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	public void startAppLocally(String invocationType) {
		logger.debug("BackgroundServiceReceiver","Local request to start app ");
		// No second activity is started when one already exists.
		if(NativeActivity.instance==null){
			final Intent intent = new Intent(context, NativeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("INVOCATION_TYPE",invocationType);
			context.startActivity(intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		if(!Logger2.isProviderSet()){
			Logger2.setProvider(new FileLogger());
		}

		// The debug flag is true on devices without a touch screen; the alarm code reads it to
		// choose plain set over setAlarmClock.
		DeviceUtils.setDebugFlag(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));

		logger.debug("BackgroundServiceReceiver","Received broadcast event - Background service receiver : " + intent.getAction());

		//If the background service is already running there is no need to start the app
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			if (isServiceRunning(context)) {
				return;
			}
			scheduleAppStartOnBoot(context);
		} else if (intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				if (isServiceRunning(context)) {
					return;
				}
				scheduleAppStartOnBoot(context);
			} else {
				logger.debug("BackgroundServiceReceiver", "Received broadcast event: " + intent.getAction());
			}
		} else  if (intent.getAction().equals("START_APP_UI")) {
			if (isServiceRunning(context)) {
				return;
			}
			startAppLocally("APP_START_TYPE_LOCAL_START");
		} else if (intent.getAction().equals("START_APP_UI_POWER_UP")) {
			if (isServiceRunning(context)) {
				return;
			}
			startAppLocally("APP_START_TYPE_AUTO_LAUNCH_POWER_UP");
		} else {
			logger.debug("BackgroundServiceReceiver", "Received broadcast event: " + intent.getAction());
		}
	}
}
