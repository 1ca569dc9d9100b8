package com.brasatix.device.biometric;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import android.hardware.biometrics.BiometricManager;

import com.brasatix.biz.auth.AuthTestBase;

import console.Host;

public class BiometricLoginTest extends AuthTestBase {

	@Test
	public void afterOptingInOnThePinScreenAFingerprintLogsInOnTheNextStart() throws Exception {
		((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
		activate();
		await("PIN screen with the fingerprint box", () -> Host.find("Log in") != null && checkBox(Host.top()) != null);
		checkBox(Host.top()).performClick();
		type("field", "1111");
		tap("Log in");
		acceptLicenceToHome();
		Host.launch();
		await("fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		await("home", () -> Host.find("Timesheet") != null);
		assertNotNull(Host.find("Exit"));
	}
}
