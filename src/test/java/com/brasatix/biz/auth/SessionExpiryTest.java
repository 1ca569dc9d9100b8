package com.brasatix.biz.auth;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;

import android.os.Looper;

import console.Host;

public class SessionExpiryTest extends AuthTestBase {

	@Test
	public void afterTheServersSessionPeriodThePinIsAskedAgainWithTheTimeoutMessage() throws Exception {
		serverSetting("pref.device.session.expiry.period", "1");
		startAndLogIn("1111");
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		await("PIN authenticate with the message", () -> Host.find("Next") != null && onScreen("Your session has timed out."));
	}
}
