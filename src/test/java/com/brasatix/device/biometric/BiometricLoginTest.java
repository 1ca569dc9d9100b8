package com.brasatix.device.biometric;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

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

	private static CheckBox checkBox(View v) {
		if (v instanceof CheckBox) return (CheckBox) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CheckBox c = checkBox(((ViewGroup) v).getChildAt(i));
				if (c != null) return c;
			}
		}
		return null;
	}
}
