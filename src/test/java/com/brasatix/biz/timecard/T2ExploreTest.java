package com.brasatix.biz.timecard;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class T2ExploreTest extends AppTestBase {

	@Test
	public void explore() throws Exception {
		startAndLogIn("1111");
		Host.tap("Settings");
		Host.tap("Reminders");
		Host.idle(1);
		System.out.println("REM\n" + Host.screen());
		Host.tap("Start of shift");
		Host.idle(1);
		System.out.println("REM2\n" + Host.screen());
		org.robolectric.shadows.ShadowAlarmManager am = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class));
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) System.out.println("ALARM " + a.type + " " + new java.util.Date(a.triggerAtTime) + " " + a.operation);
		Host.tap("#5004");
		Host.tap("Settings");
		System.out.println("SET\n" + Host.screen());
	}
}
