/*
 * Logs in with PIN 1111, waits for the server's licence text and accepts it, then looks for an
 * MDM1013 element carrying 28 among the messages the device submitted.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import console.Host;

public class EulaTest extends AuthTestBase {

	@Test
	public void theServersLicenceIsShownAndAcceptingSendsEvent28() throws Exception {
		activate();
		await("PIN screen", () -> Host.find("Log in") != null);
		type("field", "1111");
		tap("Log in");
		await("licence text", () -> onScreen("You agree to use this device for company work only."));
		acceptLicenceToHome();
		Host.idle(3);
		// (?s) lets the pattern match across line breaks in the payload, and passing submitted()
		// as the message prints the whole payload on failure.
		assertTrue(submitted(), submitted().matches("(?s).*<MDM1013[^>]*>.*28.*"));
	}
}
