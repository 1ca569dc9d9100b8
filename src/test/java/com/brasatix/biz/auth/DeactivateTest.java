/*
 * Checks that PIN 333333333, once confirmed, sends the MDM666 request, leaves the engine not
 * activated and ends the app.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.device.Application;

import console.Host;

public class DeactivateTest extends AuthTestBase {

	@Test
	public void pin333333333DeactivatesTheDeviceClearsItAndEnds() throws Exception {
		activate();
		await("PIN screen", () -> Host.find("Log in") != null);
		type("field", "333333333");
		tap("Log in");
		await("confirm", () -> onScreen("Deactivate this device?"));
		tap("Yes");
		await("app ended", () -> exitStatus != null);
		assertTrue(submitted().contains("<MDM666"));
		// Passes both when there is no engine and when the engine remains but reports itself not
		// activated.
		assertFalse(Application.getInstance().getEngine() != null && Application.getInstance().getEngine().isActivated());
	}
}
