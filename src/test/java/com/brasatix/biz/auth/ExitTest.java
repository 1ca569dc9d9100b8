package com.brasatix.biz.auth;

import org.junit.Test;

import console.Host;

public class ExitTest extends AuthTestBase {

	@Test
	public void exitFromHomeAsksAndEndsTheApp() throws Exception {
		startAndLogIn("1111");
		tap("Exit");
		await("confirm", () -> onScreen("Exit the app?"));
		tap("Yes");
		await("app ended", () -> exitStatus != null);
	}
}
