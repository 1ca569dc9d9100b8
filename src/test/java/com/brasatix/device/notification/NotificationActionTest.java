/*
 * After a prompted login answered Yes with consent tracking on, the app goes to the background and
 * the test fires HOOactionReceiver's alarm with actionId 102 by hand. Tapping Yes on notification
 * 31 must then send MDM1013 with WATID 47 and TCV 1.
 */
package com.brasatix.device.notification;

import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import com.brasatix.device.PromptedLogin;
import com.brasatix.device.gps.Fixes;

import console.Host;

public class NotificationActionTest extends PromptedLogin {

	@Test
	public void theYesButtonOfTheConsentNotificationSendsTheConsent() throws Exception {
		serverSetting(Fixes.pollingOn());
		serverSetting("location.track.consent", "1");
		logIn("Yes");
		Host.background();

		// the end of the hours of operation: with the app in the background consent is asked in a notification
		ShadowAlarmManager alarms = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		// Only alarms for HOOactionReceiver whose actionId extra is 102 fire; a missing extra
		// reads as 0, so it never matches.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = Shadows.shadowOf(a.operation).getSavedIntent();
			if (HOOactionReceiver.class.getName().equals(i.getComponent().getClassName()) && i.getIntExtra("actionId", 0) == 102) alarms.fireAlarm(a);
		}
		await("the consent notification", () -> Host.notification(31) != null);
		assertTrue(Host.tapNotification(31, "Yes"));
		await("the yes sent", () -> lastSent("MDM1013").contains("WATID='47'"));
		assertTrue(lastSent("MDM1013"), lastSent("MDM1013").contains("TCV='1'"));
	}
}
