/*
 * Signs in with a password, changes it from Settings and then logs in again with the new one. The
 * change must send MDM2051 and bring the app back to password login.
 */
package com.brasatix.biz.settings;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.biz.auth.AuthTestBase;

import console.Host;

public class PasswordUpdateSettingsTest extends AuthTestBase {

	@Test
	public void aSignedInWorkerChangesThePasswordFromSettings() throws Exception {
		// PIN 2222 leads here to a password login rather than straight home.
		activateAndAuthenticatePin("2222");
		await("password login", () -> Host.find("Log in") != null);
		type("field2", "secret1");
		tap("Log in");
		acceptLicenceToHome();
		tap("Settings");
		await("options", () -> onScreen("Options"));
		// Change password sits below the first screen of options, so the list is scrolled first.
		assertTrue("the options scroll to the rows below", Host.scroll(true));
		await("change password item", () -> Host.find("Change password") != null);
		tap("Change password");
		await("change screen", () -> Host.find("Confirm") != null);
		type("field2", "secret1");
		type("field3", "secret2026");
		type("field4", "secret2026");
		tap("Confirm");
		await("password login", () -> Host.find("Log in") != null);
		assertTrue(submitted().contains("<MDM2051"));
		// The new password alone now reaches home.
		type("field2", "secret2026");
		tap("Log in");
		await("home", () -> Host.find("Timesheet") != null);
	}
}
