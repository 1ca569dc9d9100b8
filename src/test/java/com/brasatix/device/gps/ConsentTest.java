package com.brasatix.device.gps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import com.brasatix.AppTestBase;
import com.brasatix.device.Sent;
import com.brasatix.device.notification.HOOactionReceiver;

public class ConsentTest extends AppTestBase {

	@Test
	public void outsideHoursTheUserIsAskedAndTheYesIsSent() throws Exception {
		// tracking with consent; no hours of operation are set, so it is always outside them
		Fixes.pollingOn(data);
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), xml.replace("<P N=\"device.gpspolling\"", "<P N=\"location.track.consent\" V=\"1\"/><P N=\"device.gpspolling\"").getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		// the alarm the app set for the end of the hours of operation goes off
		ShadowAlarmManager alarms = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm end = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = Shadows.shadowOf(a.operation).getSavedIntent();
			if (HOOactionReceiver.class.getName().equals(i.getComponent().getClassName()) && i.getIntExtra("actionId", 0) == 102) end = a;
		}
		assertNotNull("consent alarm at the end of hours", end);
		com.brasatix.device.ui.DialogManager dm = com.brasatix.device.ui.DialogManager.getInstance();
		System.out.println("DBG cur=" + (dm.currentDialog == null ? null : dm.currentDialog.getTitle() + " repl=" + dm.currentDialog.isReplaceable()) + " dlg=" + dm.dialog + " showing=" + (dm.dialog != null && dm.dialog.isShowing()) + " consent=" + com.brasatix.device.system.service.ServiceManager.getInstance().getGpsService().consentState);
		alarms.fireAlarm(end);
		console.Host.idle(2);
		System.out.println("DBG2 cur=" + (dm.currentDialog == null ? null : dm.currentDialog.getTitle() + " repl=" + dm.currentDialog.isReplaceable()) + " dlg=" + dm.dialog + " showing=" + (dm.dialog != null && dm.dialog.isShowing()) + " consent=" + com.brasatix.device.system.service.ServiceManager.getInstance().getGpsService().consentState);
		await("consent prompt", () -> onScreen("Allow your location to be tracked outside working hours?"));
		tap("Yes");
		await("the yes sent", () -> Sent.last(tmp, "MDM1013").contains("WATID='47'"));
		assertTrue(Sent.last(tmp, "MDM1013"), Sent.last(tmp, "MDM1013").contains("TCV='1'"));
	}
}
