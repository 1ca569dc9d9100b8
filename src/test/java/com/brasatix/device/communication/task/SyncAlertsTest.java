/*
 * Queues a job-notification setting, an upgrade offer and a message, then syncs with the app in
 * front; this must show the message dialog first and then the upgrade dialog. With the app sent to
 * the background, a second message and a sync must produce status-bar notification 2, and no
 * notification 1 from the earlier syncs.
 */
package com.brasatix.device.communication.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import android.app.Notification;

import com.brasatix.AppTestBase;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

/** What a sync raises reaches the worker: dialogs while the app is shown, status-bar notifications while it is not. */
public class SyncAlertsTest extends AppTestBase {

	@Test
	public void alertsAreDialogsInFrontAndNotificationsBehind() throws Exception {
		startAndLogIn("1111");
		server.bridge().putRecord("<P N=\"job.notification\" V=\"1\"/>");
		// An upgrade offer record; the app shows its M text in a Yes/No dialog.
		server.bridge().putRecord("<UC AID=\"https://example.com/app.apk\" M=\"Version 2 is ready\"/>");
		server.bridge().putRecord("<M D=\"503|-|Dispatch|" + System.currentTimeMillis() + "|Van|Van 1 is at the depot.\"/>");
		tap("#5006");
		await("the new-message dialog", () -> onScreen("New messages: 1"));
		tap("OK");
		await("the upgrade dialog next", () -> onScreen("Version 2 is ready"));
		// Declining keeps the app running so the background part can follow.
		tap("No");

		Host.background();
		server.bridge().putRecord("<M D=\"504|-|Dispatch|" + System.currentTimeMillis() + "|Keys|Keys are at the desk.\"/>");
		// In the background the sync tab cannot be tapped, so the sync is requested from the
		// service directly.
		ServiceManager.getInstance().getCommunicationService().requestSyncNow();
		await("a status-bar notification", () -> Host.notification(2) != null);
		Notification n = Host.notification(2);
		// Only the new message is counted, as the first one was already seen in front.
		assertEquals("New messages: 1", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertNull("no job counts of the syncs in front", Host.notification(1));
	}
}
