/*
 * Opens the advanced options with the worker's own PIN after a wrong one is refused. It then
 * checks the listed actions and toggles the Trace log level.
 */
package com.brasatix.biz.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.brasatix.AppTestBase;
import com.brasatix.device.util.Logger2;

@Config(qualifiers = "h1600dp")
public class AdvancedOptionsTest extends AppTestBase {

	@Test
	public void theWorkersPinOpensTheAdvancedOptions() throws Exception {
		startAndLogIn("1111");
		tap("Settings");
		tap("Advanced options");
		// 2222 is not the PIN used to log in (1111), so it must be refused.
		type("PIN", "2222");
		tap("Submit");
		await("refused", () -> onScreen("The PIN is incorrect."));
		tap("OK");
		tap("Advanced options");
		type("PIN", "1111");
		tap("Submit");
		await("the advanced list", () -> onScreen("Deactivate") && onScreen("Clear data") && onScreen("Force login"));
		int level = Logger2.getLevel();
		tap("Log level");
		tap("Trace");
		tap("Done");
		// The expected level is the old one XOR TRACE, because tapping Trace flips that bit.
		assertEquals(level ^ Logger2.TRACE, Logger2.getLevel());
	}
}
