/*
 * Checks that idle time brings back the PIN screen with a timeout message, and that syncs neither
 * restart the period nor re-arm it over a half-typed PIN. With the server unreachable, a PIN login
 * still reaches home. The login message waits in the queue until the server URL is restored.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;

import android.os.Looper;

import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;

import console.Host;

public class SessionExpiryTest extends AuthTestBase {

	@Test
	public void afterTheServersSessionPeriodThePinIsAskedAgainWithTheTimeoutMessage() throws Exception {
		// short waits between retries, for the offline part
		serverSetting("pref.device.session.expiry.period", "1", "retry.aggressive", "2", "retry.failure", "2", "retry.level3", "2");
		startAndLogIn("1111");
		// Main-looper time moves 40 s, then 21 s more after the sync. The timeout appears only
		// after the second step, so the count started at login must survive the sync between them.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		// a sync is no user activity: it does not start the period again
		int syncs = sentCount("MDM2005");
		ServiceManager.getInstance().getCommunicationService().requestSyncNow();
		await("a sync", () -> sentCount("MDM2005") > syncs);
		Host.idle(1);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		await("PIN login with the message", () -> Host.find("Log in") != null && onScreen("Your session has timed out."));
		// nor does a sync arm it again while the PIN screen is up: a half-typed PIN stays
		type("field", "11");
		int syncsOnPinScreen = sentCount("MDM2005");
		ServiceManager.getInstance().getCommunicationService().requestSyncNow();
		await("a sync", () -> sentCount("MDM2005") > syncsOnPinScreen);
		// Idling lets the sync's reply be handled before the clock jumps 61 s; the PIN field must
		// still read 11 afterwards.
		Host.idle(1);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue("the PIN screen left as it was\n" + Host.screen(), onScreen("field \"11\""));
		// offline: the server URL pointed at a closed port (Settings › Advanced options › More › Settings)
		int closedPort;
		// Port 0 gets a free port, and the socket closes when the block ends, leaving a port
		// nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		UserSettings.saveSetting(new UserSettingRecord("device.bootp.bridgeurl", "http://127.0.0.1:" + closedPort + "/bridge/DeviceBridgeServlet"));

		// login mode 0: the PIN of a worker without password goes back home, offline too; the login
		// waits in the queue and goes out once the server answers
		int logins = sentCount("MDM2000");
		type("field", "1111");
		tap("Log in");
		await("home", () -> Host.find("Timesheet") != null);
		Host.idle(3);
		assertTrue("still signed in\n" + Host.screen(), Host.find("Timesheet") != null);
		// Exactly one message is queued, the login that cannot reach the server.
		assertEquals(1, ServiceManager.getInstance().getCommunicationService().getMessageQueueSize());
		UserSettings.saveSetting(new UserSettingRecord("device.bootp.bridgeurl", server.url()));
		await("the login at the server", () -> sentCount("MDM2000") > logins);
		// Both waits are needed: the server must see the login, and the device must drop it from
		// its queue.
		await("the login off the queue", () -> ServiceManager.getInstance().getCommunicationService().getMessageQueueSize() == 0);
	}
}
