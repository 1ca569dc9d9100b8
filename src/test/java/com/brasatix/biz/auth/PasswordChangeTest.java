/*
 * Uses the worker with PIN 3333, whose password has expired. The change screen refuses a wrong
 * current password and accepts the right one with the new password typed twice. The new password
 * then logs in through the licence to home.
 */
package com.brasatix.biz.auth;

import org.junit.Test;

import console.Host;

public class PasswordChangeTest extends AuthTestBase {

	@Test
	public void anExpiredPasswordIsChangedAfterAWrongCurrentOneAndTheNewOneLogsIn() throws Exception {
		activateAndAuthenticatePin("3333");
		await("password login", () -> Host.find("Log in") != null);
		type("field2", "old1");
		tap("Log in");
		await("change screen", () -> onScreen("Your password has expired.") && Host.find("Confirm") != null);
		type("field2", "nope");
		type("field3", "fresh2026");
		type("field4", "fresh2026");
		tap("Confirm");
		await("wrong current password message", () -> onScreen("The current password is incorrect."));
		// The current password goes in again, this time correct, with the same new password in
		// both fields.
		type("field2", "old1");
		type("field3", "fresh2026");
		type("field4", "fresh2026");
		tap("Confirm");
		await("password login", () -> Host.find("Log in") != null);
		type("field2", "fresh2026");
		tap("Log in");
		acceptLicenceToHome();
	}
}
