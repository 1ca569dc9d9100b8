package com.brasatix.device.notification;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brasatix.AppTestBase;

public class PushMessageTest extends AppTestBase {

	private static void push(String payload) {
		Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setClassName(RuntimeEnvironment.getApplication(), FCMReceiver.class.getName());
		RuntimeEnvironment.getApplication().startService(i.putExtra("payload", payload));
	}

	@Test
	public void aSyncPushMakesTheAppSync() throws Exception {
		startAndLogIn("1111");
		int syncs = sentCount("MDM2005");
		push("sync");
		await("a sync after the push", () -> sentCount("MDM2005") > syncs);
	}
}
