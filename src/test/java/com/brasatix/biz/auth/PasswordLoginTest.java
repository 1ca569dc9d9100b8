/*
 * The worker with PIN 2222 also needs a password. A wrong one shows the server's refusal, and the
 * right one reaches home. The submitted login must carry that password.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import console.Host;

public class PasswordLoginTest extends AuthTestBase {

	@Test
	public void aWrongPasswordShowsTheServersMessageAndTheRightOneReachesHome() throws Exception {
		activateAndAuthenticatePin("2222");
		await("password login", () -> Host.find("Log in") != null);
		type("field2", "wrong");
		tap("Log in");
		await("server's message", () -> onScreen("Password required or wrong"));
		type("field2", "secret1");
		tap("Log in");
		acceptLicenceToHome();
		// The PW attribute is accepted in either quote style.
		assertTrue(submitted().contains("PW=\"secret1\"") || submitted().contains("PW='secret1'"));
	}
}
