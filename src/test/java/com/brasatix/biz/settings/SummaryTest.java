/*
 * Diagnostics in Settings must list the user id, device id and the stub server's URL.
 */
package com.brasatix.biz.settings;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.brasatix.AppTestBase;

@Config(qualifiers = "h1600dp")
public class SummaryTest extends AppTestBase {

	@Test
	public void diagnosticsShowWhatTheAppKeeps() throws Exception {
		startAndLogIn("1111");
		tap("Settings");
		tap("Diagnostics");
		await("identity and server", () -> onScreen("User ID 101") && onScreen("Device ID 1000") && onScreen(server.url()));
	}
}
