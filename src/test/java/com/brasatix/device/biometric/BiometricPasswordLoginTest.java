/*
 * Like the PIN case, but for password mode. A fingerprint opted in at the password login must,
 * after a restart, make the app sign in again with the password it kept. The proof is a new PW=
 * field in what the server received, not only reaching home.
 */
package com.brasatix.device.biometric;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import com.brasatix.biz.auth.AuthTestBase;

import console.Host;

public class BiometricPasswordLoginTest extends AuthTestBase {

	@Test
	public void inPasswordModeAFingerprintSignsInWithTheKeptPassword() throws Exception {
		Host.enrollFingerprint();
		activateAndAuthenticatePin("2222");
		await("password login with the fingerprint box", () -> Host.find("Log in") != null && checkBox(Host.top()) != null);
		checkBox(Host.top()).performClick();
		type("field2", "secret1");
		tap("Log in");
		acceptLicenceToHome();
		// Splitting on PW= gives one piece more than the number of password logins sent so far;
		// only the growth of this count matters.
		int logins = submitted().split("PW=").length;
		Host.restart();
		await("fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
		Host.finger(true);
		await("home", () -> Host.find("Timesheet") != null);
		// Two seconds let the background login request reach the server before the count is taken
		// again.
		Host.idle(2);
		assertTrue(submitted().split("PW=").length > logins);
	}
}
