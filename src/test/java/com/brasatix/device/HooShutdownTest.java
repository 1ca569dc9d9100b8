/*
 * Sets hours of operation to the whole day with auto-shutdown on, logs in, and finds the alarm
 * scheduled for the end of those hours. Firing that alarm must make the app exit with status 0.
 */
package com.brasatix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;
import com.brasatix.device.notification.HOOactionReceiver;

public class HooShutdownTest extends AppTestBase {

	@Test
	public void atTheEndOfHoursOfOperationTheAppShutsDown() throws Exception {
		// hours of operation all day (to 23:59), and shut down at their end
		serverSetting("device.autoshutdown", "1");
		// mops.1 to mops.7 are each set to minutes 0 to 1439 of the day, so the hours end at
		// 23:59.
		serverSetting(Fixes.workingAllDay());
		startAndLogIn("1111");

		ShadowAlarmManager alarms = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm end = null;
		// Scans every scheduled alarm and keeps the one whose intent targets HOOactionReceiver
		// with actionId 101; an intent with no actionId reads as 0 and is skipped.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			android.content.Intent i = Shadows.shadowOf(a.operation).getSavedIntent();
			if (HOOactionReceiver.class.getName().equals(i.getComponent().getClassName()) && i.getIntExtra("actionId", 0) == 101) end = a;
		}
		assertNotNull("shut-down alarm at the end of hours", end);
		alarms.fireAlarm(end); // at 23:59
		// exitStatus stays null until the app exits.
		await("the app exits", () -> exitStatus != null);
		assertEquals(0, (int) exitStatus);
	}
}
