/*
 * Checks that PIN 000000000, once confirmed, clears the stored activation and ends the app without
 * telling the server.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.brasatix.device.Application;
import com.brasatix.device.util.UserSettings;

import console.Host;

public class ClearDataTest extends AuthTestBase {

	@Test
	public void pin000000000ClearsTheStoredDataAndEnds() throws Exception {
		activate();
		await("PIN screen", () -> Host.find("Log in") != null);
		type("field", "000000000");
		tap("Log in");
		await("confirm", () -> onScreen("Clear all data on this device?"));
		tap("Yes");
		// Waits for the exit that trapExit refused and recorded.
		await("app ended", () -> exitStatus != null);
		assertNull(UserSettings.getString("activation.serialNumber"));
		// No MDM666 request: clearing stays on the device, unlike the deactivation in
		// DeactivateTest.
		assertFalse(submitted().contains("<MDM666"));
	}
}
