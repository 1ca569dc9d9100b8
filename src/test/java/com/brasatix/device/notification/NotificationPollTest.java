/*
 * With notification polling set, a sync push starts NotificationPollerTask's timer. The test runs
 * one poll on a thread of its own rather than wait for the timer, and the fetched notification
 * must lead to one MDM2034 and a further MDM2005.
 */
package com.brasatix.device.notification;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.communication.task.NotificationPollerTask;

public class NotificationPollTest extends AppTestBase {

	@Test
	public void withPollingOnTheNotificationTheServerHoldsIsFetchedAndActedOn() throws Exception {
		serverSetting("device.notification.polling", "1");
		startAndLogIn("1111");
		server.bridge().notifyDevices("sync");
		int syncs = sentCount("MDM2005");

		// the sync started the poller on the app's timer (every 2 min at the least); the test runs its next turn now
		Field f = NotificationPollerTask.class.getDeclaredField("pollTimer");
		f.setAccessible(true);
		TimerTask poll = (TimerTask) f.get(null);
		assertNotNull("poller started", poll);
		new Thread(poll).start();

		await("MDM2034", () -> sentCount("MDM2034") == 1);
		await("the sync the notification asks for", () -> sentCount("MDM2005") > syncs);
	}
}
