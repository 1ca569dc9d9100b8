/*
 * With job notifications on and the app in the background, a message record and a sync push must
 * raise notification 2. Its content intent brings the app forward on the screen that lists the
 * message's subject.
 */
package com.brasatix.device.notification;

import org.junit.Test;

import com.brasatix.device.PromptedLogin;

import console.Host;

public class NotificationTapTest extends PromptedLogin {

	@Test
	public void aNewMessageWhileInTheBackgroundIsNotifiedAndItsTapOpensMessages() throws Exception {
		serverSetting("job.notification", "1");
		logIn(null);
		// the user leaves the app; the office sends a message and pushes a sync
		Host.background();
		server.bridge().putRecord("<M D=\"503|-|Dispatch|" + System.currentTimeMillis() + "|Gate code|Use 4711 at the gate.\"/>");
		Host.push("sync");
		await("the messages notification", () -> Host.notification(2) != null);

		// the tap brings the app back with the notification's intent
		Host.tapNotification(2, null);
		await("the messages list", () -> onScreen("Gate code"));
	}
}
