/*
 * After activation, PIN 9999 draws the server's "Unknown PIN" message and the screen stays usable.
 * PIN 1111 then logs in through the licence to home.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import console.Host;

public class PinLoginTest extends AuthTestBase {

	@Test
	public void aWrongPinShowsTheServersMessageAndTheRightOneReachesHome() throws Exception {
		activate();
		await("PIN screen", () -> Host.find("Log in") != null);
		type("field", "9999");
		tap("Log in");
		await("server's message", () -> onScreen("Unknown PIN"));
		type("field", "1111");
		tap("Log in");
		acceptLicenceToHome();
		assertTrue(onScreen("Exit"));
	}
}
