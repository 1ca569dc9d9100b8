/*
 * Uses the worker with PIN 1111, who has no password yet. One is set by typing it twice, then
 * given at the password login to reach home through the licence.
 */
package com.brasatix.biz.auth;

import org.junit.Test;

import console.Host;

public class PasswordSetUpTest extends AuthTestBase {

	@Test
	public void aWorkerWithoutPasswordSetsOneAndLogsInWithIt() throws Exception {
		activateAndAuthenticatePin("1111");
		await("password set-up", () -> Host.find("Confirm") != null);
		type("field2", "newpass9");
		type("field3", "newpass9");
		tap("Confirm");
		await("password login", () -> Host.find("Log in") != null);
		type("field2", "newpass9");
		tap("Log in");
		acceptLicenceToHome();
	}
}
