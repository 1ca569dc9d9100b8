/*
 * Blocks a service thread on an object's monitor and wakes it through an AlarmManager broadcast,
 * so a sleeping device can resume it. await arms an alarm for the delay, drops the shared wake
 * lock and waits; the broadcast's receiver leads to wake, which cancels the alarm, takes the wake
 * lock and notifies the thread.
 */
package com.brasatix.device.system.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;

import java.util.Date;

/**
 * Waits using AlarmManager alarms and a shared wake lock.
 */
public class AlarmWaitProvider implements WaitProvider {

	private AlarmManager alarmManager;

	private Context context;
	private Class targetClass;
	private String name;
	private PendingIntent pendingIntent;

	private static volatile PowerManager.WakeLock wakeLock;

	private final static Logger2 log = Logger2.getLogger("UIInfo");

	public AlarmWaitProvider(final Context context, final String name,
			final Class targetClass) {
		this.context = context;
		this.name = name;
		this.targetClass = targetClass;
	}

	/**
	 * Creates the shared wake lock once; wake acquires it, once a call.
	 */
	private static synchronized PowerManager.WakeLock acquireWakeLock(Context context) {
		PowerManager powerManager = (PowerManager) context
				.getApplicationContext().getSystemService(
						Context.POWER_SERVICE);

		if (wakeLock == null) {
			log.debug("FIELDAPP/AndroidThreadedWaitProvider", "Creating wake lock");
			wakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "com.brasatix.alarmtest.AlarmServer");
			// Reference counted: each acquire in wake adds a count, and await and cancel each
			// release one.
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}

	@Override
	public void cancel() {
		if (alarmManager != null && pendingIntent != null) {
			log.debug("FIELDAPP/AndroidThreadedWaitProvider", "Canceling alarm for " + name);
			alarmManager.cancel(pendingIntent);
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			log.debug("FIELDAPP/AndroidThreadedWaitProvider",
					"Releasing wake lock for " + name);
			wakeLock.release();
		}
	}

	@Override
	public void signal(final Object object) {
		synchronized (object) {
			log.debug("FIELDAPP/AndroidThreadedWaitProvider", "Notifying " + name + " thread to wake up");
			object.notifyAll();
		}
	}

	@Override
	public void await(final Object object, long l) throws InterruptedException {
		log.debug("FIELDAPP/AndroidThreadedWaitProvider", name + " waiting for " + l + " milliseconds");
		// A delay of zero or less sets no alarm, so the thread then waits until signal or wake
		// notifies it.
		if (l > 0) {
			if (alarmManager == null) {
				log.debug("FIELDAPP/AndroidThreadedWaitProvider",
                        "Creating alarm manager for " + name);
				alarmManager = ((AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE));
			}

			if (pendingIntent == null) {
				log.debug("FIELDAPP/AndroidThreadedWaitProvider",
						"Creating alarm intent for " + name + " to call class: " + targetClass);
        Intent intent = new Intent(context, targetClass);
        // Built once and reused, so a later set replaces the pending alarm rather than adding
        // another.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			}

			log.debug("FIELDAPP/AndroidThreadedWaitProvider", "Setting alarm for " + name + " to wake up at: "
				  + new Date(System.currentTimeMillis() + l));
      // E.g. a delay of 30000 ms fires 30 s from now by wall clock; with the debug flag or below
      // Android M a plain RTC_WAKEUP alarm is used, otherwise an alarm clock.
      if (DeviceUtils.isDebugFlag() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + l,
            pendingIntent);
      } else {
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + l, pendingIntent);
        alarmManager.setAlarmClock(alarmClockInfo ,pendingIntent);
      }
		}

		// Released before waiting so the device may sleep while the thread is blocked.
		if (wakeLock != null && wakeLock.isHeld()) {
			log.debug("FIELDAPP/AndroidThreadedWaitProvider",
					"Releasing wake lock for " + name);
			wakeLock.release();
		}

		synchronized (object) {
			// No timeout: the delay acts only through the alarm, and only a notify ends the wait.
			object.wait(0);
		}
	}

	@Override
	public void wake(final Object object) {
		// Cancelled first so a pending alarm does not fire again after this early wake.
		if (alarmManager != null && pendingIntent != null) {
			log.debug("FIELDAPP/AndroidThreadedWaitProvider", "Canceling alarm for " + name);
			alarmManager.cancel(pendingIntent);
		}
		log.debug("FIELDAPP/AndroidThreadedWaitProvider", "Acquiring wake lock for " + name);
		PowerManager.WakeLock wakeLock = acquireWakeLock(context);
		// Held from here until the next await or cancel releases it, keeping the device awake
		// while the thread works.
		wakeLock.acquire();
		synchronized (object) {
			log.debug("FIELDAPP/AndroidThreadedWaitProvider", "Notifying " + name + " thread to wake up");
			object.notify();
		}
	}
}
