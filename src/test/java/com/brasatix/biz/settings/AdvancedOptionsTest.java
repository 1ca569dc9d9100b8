package com.brasatix.biz.settings;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.brasatix.AppTestBase;

@Config(qualifiers = "h1600dp")
public class AdvancedOptionsTest extends AppTestBase {

	@Test
	public void theWorkersPinOpensTheAdvancedOptions() throws Exception {
		startAndLogIn("1111");
		tap("Settings");
		tap("Advanced options");
		type("PIN", "2222");
		tap("Submit");
		await("refused", () -> onScreen("The PIN is incorrect."));
		tap("OK");
		tap("Advanced options");
		type("PIN", "1111");
		tap("Submit");
		await("the advanced list", () -> onScreen("Deactivate") && onScreen("Clear data") && onScreen("Force login"));
		tap("Log level");
		System.out.println("SCR " + console.Host.screen());
	}
}
