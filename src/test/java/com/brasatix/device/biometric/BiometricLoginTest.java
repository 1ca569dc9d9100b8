/*
 * Enrolls a fingerprint, activates, and opts in to fingerprint login with the PIN screen's
 * checkbox before logging in. After a restart the app must offer the biometric prompt, and a
 * successful touch must reach home without the PIN.
 */
package com.brasatix.device.biometric;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import com.brasatix.biz.auth.AuthTestBase;

import console.Host;

public class BiometricLoginTest extends AuthTestBase {

	@Test
	public void afterOptingInOnThePinScreenAFingerprintLogsInOnTheNextStart() throws Exception {
		// Enrolled before activation so that the PIN screen offers the checkbox.
		Host.enrollFingerprint();
		activate();
		await("PIN screen with the fingerprint box", () -> Host.find("Log in") != null && checkBox(Host.top()) != null);
		checkBox(Host.top()).performClick();
		type("field", "1111");
		tap("Log in");
		acceptLicenceToHome();
		Host.restart();
		await("fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
		// true reports a matching finger to the biometric prompt.
		Host.finger(true);
		await("home", () -> Host.find("Timesheet") != null);
		assertNotNull(Host.find("Exit"));
	}
}
