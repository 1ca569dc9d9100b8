/*
 * Runs under Robolectric without logging in. parseMessage gets a bare token and an app:type:body
 * string, ArcFourCipher runs both ways, and FCMReceiver is started twice with one push.
 */
package com.brasatix.device.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.util.ArcFourCipher;

/** The push protocol: message parsing, its cipher, and a push before the app runs. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

	@Test
	public void aPlainTokenIsAProtocolOneHeader() {
		Notification2 n = NotificationService.parseMessage("sync");
		assertEquals(1, n.getProtocol());
		assertEquals("sync", n.getHeader());
		// A message of only a space gives null, not a notification with an empty header.
		assertNull(NotificationService.parseMessage(" "));
	}

	@Test
	public void anEncodedMessageCarriesPayloadAndHeader() {
		// "[app:]type:base64(rc4(data:header))", the cipher key being empty
		String body = Base64.getEncoder().encodeToString("job-77:gps ".getBytes(StandardCharsets.ISO_8859_1));
		// Type 1 gives protocol 1. The part of the decoded body before the ':' is the payload, and
		// the space after gps is trimmed from the header.
		Notification2 n = NotificationService.parseMessage("fieldapp:1:" + body);
		assertEquals(1, n.getProtocol());
		assertEquals("job-77", n.getPayload());
		assertEquals("gps", n.getHeader());
	}

	@Test
	public void arcFourWithAnEmptyKeyLeavesTheTextAndWithAKeyIsRc4() {
		assertEquals("sync", ArcFourCipher.crypt(new int[0], "sync"));
		int[] key = { 'K', 'e', 'y' };
		String cipher = ArcFourCipher.crypt(key, "Plaintext");
		StringBuilder hex = new StringBuilder();
		for (char c : cipher.toCharArray()) hex.append(String.format("%02X", (int) c));
		assertEquals("BBF316E8D940AF0AD3", hex.toString()); // the published RC4 test vector
		// The same key undoes the cipher, since RC4 XORs the text with a keystream that depends
		// only on the key.
		assertEquals("Plaintext", ArcFourCipher.crypt(key, cipher));
	}

	@Test
	public void aPushBeforeTheAppRunsStartsItOnce() {
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("payload", "sync");
		Robolectric.buildService(FCMReceiver.class, push).create().startCommand(0, 1);
		Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NativeActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("APP_START_TYPE_REMOTE_START", start.getStringExtra("INVOCATION_TYPE"));
		// A new service instance gets the same push, so the record of the first launch is kept
		// outside the instance.
		Robolectric.buildService(FCMReceiver.class, push).create().startCommand(0, 2);
		// getNextStartedActivity takes the intent off Robolectric's queue, so null means no second
		// start was asked for.
		assertNull("launched already", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
