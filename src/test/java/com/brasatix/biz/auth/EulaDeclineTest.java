/*
 * Drives the first launch to the licence with PIN 1111 and declines it. The device must return to
 * the activation screen, and the activation.serialNumber setting it had stored must be gone.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.brasatix.device.util.UserSettings;

import console.Host;

public class EulaDeclineTest extends AuthTestBase {

	@Test
	public void decliningTheLicenceTakesTheDeviceBackToActivation() throws Exception {
		activate();
		await("PIN screen", () -> Host.find("Log in") != null);
		type("field", "1111");
		tap("Log in");
		await("licence", () -> Host.find("Decline") != null);
		tap("Decline");
		await("activation screen", () -> Host.find("Activate") != null);
		assertNull(UserSettings.getString("activation.serialNumber"));
	}
}
