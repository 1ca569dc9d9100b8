/*
 * Checks the start-of-shift reminder from setting to tap. The checkbox's toggles are read back as
 * alarms scheduled with Robolectric's ShadowAlarmManager. With the app in the background, firing
 * the alarm must show notification 15, and tapping that notification must send one start-shift
 * action to the server. The helpers at the end locate the reminder's alarm by its receiver and
 * notification id.
 */
package com.brasatix.biz.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;

import com.brasatix.AppTestBase;

import console.Host;

/** Options -> Reminders: the start-of-shift checkbox schedules its alarm; when it fires the reminder shows, and its tap starts the shift. */
public class ReminderTest extends AppTestBase {

	@Test
	public void startShiftReminderFiresAndItsTapStartsTheShift() throws Exception {
		// Every day 1–7 gets hours 480 to 1020 minutes, that is 8:00 to 17:00.
		serverSetting("mops.1", "480,1020", "mops.2", "480,1020", "mops.3", "480,1020", "mops.4", "480,1020",
				"mops.5", "480,1020", "mops.6", "480,1020", "mops.7", "480,1020");
		serverSetting("device.gps.max.wait.time", "1");
		startAndLogIn("1111");
		tap("Settings");
		tap("Reminders");
		// Each tap toggles: after the first tap there is no alarm, after the second there is one.
		tap("#notification_menu_item_checkBox");
		assertNull("unchecked: no start-of-shift alarm", reminderAlarm(15));
		tap("#notification_menu_item_checkBox");
		ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm(15);
		assertNotNull("checked: the start-of-shift alarm", alarm);

		Host.background(); // the reminder is a notification while the app is not in front
		// Fires the PendingIntent the alarm holds, as if its time had come.
		alarms().fireAlarm(alarm);
		Host.idle(1);
		Notification shown = Host.notification(15);
		assertNotNull("the reminder", shown);
		assertEquals("It is time to start your shift.", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

		Host.tapNotification(15, null);
		await("its tap starts the shift at the server", () -> server.bridge().timecardActions().size() == 1);
		// The single action recorded on the server is the start shift, with action id "1".
		assertEquals("1", server.bridge().timecardActions().get(0)[1]);
	}

	/**
	 * Robolectric's shadow of the app's AlarmManager, which records scheduled alarms and can fire
	 * them.
	 */
	private static ShadowAlarmManager alarms() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
	}

	/**
	 * Returns the first alarm whose PendingIntent targets NotificationAlarmReceiver with the given
	 * notificationId extra, or null. Alarms with no operation are skipped.
	 */
	private static ShadowAlarmManager.ScheduledAlarm reminderAlarm(int id) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			Intent i = a.operation == null ? null : Shadows.shadowOf(a.operation).getSavedIntent();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith("NotificationAlarmReceiver")
					&& i.getIntExtra("notificationId", -1) == id) return a;
		}
		return null;
	}
}
