/*
 * Simulates a device boot after a power-up start was enabled, and follows the chain that boot sets
 * off. It expects a delayed alarm, then the launch intent that firing the alarm produces. The
 * check passes only once the Application reports the power-up start type.
 */
package com.brasatix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import com.brasatix.AppTestBase;

import console.Host;

public class BootTest extends AppTestBase {

	@Test
	public void afterBootWithAutoStartTheAppStarts() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// what an earlier activation left on the device: start at power-up
		app.getSharedPreferences("launchAppOnPowerUP", 0).edit().putBoolean("launchAppOnPowerUP", true).commit();
		// Boot is sent only after the preference is written, because the boot handling reads it.
		Host.boot();

		ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm start = alarms.peekNextScheduledAlarm();
		assertNotNull("start alarm after boot", start);
		// The start alarm must be more than 15 s away, not immediate.
		assertTrue(start.triggerAtTime - System.currentTimeMillis() > 15000);
		alarms.fireAlarm(start); // 20 s later
		// Half a second lets the alarm's receiver start the activity.
		Host.idle(0.5);

		Intent launch = Host.activity().getIntent(); // the activity the alarm's receiver started
		assertEquals(NativeActivity.class.getName(), launch.getComponent().getClassName());
		// The intent extra carries the start type into the app.
		assertEquals("APP_START_TYPE_AUTO_LAUNCH_POWER_UP", launch.getStringExtra("INVOCATION_TYPE"));
		// Application.getInstance may throw until the app is set up, so an exception counts as not
		// yet and polling goes on for up to 15 s.
		assertTrue("the app started with the power-up start type", Host.until(15, () -> {
			try {
				return "APP_START_TYPE_AUTO_LAUNCH_POWER_UP".equals(Application.getInstance().getStartType());
			} catch (RuntimeException notYet) {
				return false;
			}
		}));
	}
}
