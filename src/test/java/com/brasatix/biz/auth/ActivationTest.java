/*
 * Checks that an empty activation code and a refused one both keep the app on the activation
 * screen, and that code 222222 goes straight past PIN entry to the licence and home.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.device.util.UserSettings;

import console.Host;

public class ActivationTest extends AuthTestBase {

	@Test
	public void emptyAndRefusedCodesStayOnActivationAndACodeNamingAUserLogsStraightIn() throws Exception {
		launchAndSetServer();
		assertEquals(server.url(), UserSettings.getString("device.bootp.bridgeurl"));
		type("#101", "");
		tap("Activate");
		await("empty code message", () -> onScreen("Enter the activation number."));
		type("field", "555");
		tap("Activate");
		await("refused code message", () -> onScreen("Activation failed."));
		assertTrue(Host.screen(), onScreen("\"Activation\""));
		type("field", "222222");
		tap("Activate");
		acceptLicenceToHome();
		// The PIN comes from the user that code 222222 names in the sample data, not from anything
		// typed.
		assertEquals("1111", com.brasatix.device.Application.getInstance().getUserSettings().getPin());
	}
}
