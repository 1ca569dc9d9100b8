package com.brasatix.device.notification;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.brasatix.device.PromptedLogin;

import console.Host;

public class NotificationTapTest extends PromptedLogin {

	private static Notification posted(int id) {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
	}

	@Test
	public void aNewMessageWhileInTheBackgroundIsNotifiedAndItsTapOpensMessages() throws Exception {
		serverSetting("job.notification", "1");
		logIn(null);
		// the user leaves the app; the office sends a message and pushes a sync
		Instrumentation device = new Instrumentation();
		device.callActivityOnPause(Host.activity());
		server.bridge().putRecord("<M D=\"503|-|Dispatch|" + System.currentTimeMillis() + "|Gate code|Use 4711 at the gate.\"/>");
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClassName(RuntimeEnvironment.getApplication(), FCMReceiver.class.getName());
		RuntimeEnvironment.getApplication().startService(push.putExtra("payload", "sync"));
		await("the messages notification", () -> posted(2) != null);

		// the tap brings the app back with the notification's intent
		Intent tap = Shadows.shadowOf(posted(2).contentIntent).getSavedIntent();
		device.callActivityOnNewIntent(Host.activity(), tap);
		device.callActivityOnResume(Host.activity());
		await("the messages list", () -> onScreen("Gate code"));
	}
}
