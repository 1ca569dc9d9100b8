/*
 * Starts a shift, returns home and exits. Exit must first offer to end the open shift, and the
 * bridge must record that timecard action before the app ends.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertTrue;

import org.junit.Test;


import console.Host;

public class ExitTest extends AuthTestBase {

	@Test
	public void exitWithAnOpenShiftEndsTheShiftFirstThenEndsTheApp() throws Exception {
		startAndLogIn("1111");
		tap("Timesheet");
		tap("Start shift");
		// A fix is fed here for the shift start, and again after the end-shift answer, before the
		// exit can finish.
		Host.gps(39.78, -89.65, 10);
		await("on shift", () -> onScreen("\"On shift\""));
		tap("#5004");
		await("home", () -> Host.find("Exit") != null);
		tap("Exit");
		await("confirm", () -> onScreen("Exit the app?"));
		tap("Yes");
		await("end-shift prompt", () -> onScreen("End your shift now?"));
		tap("Yes");
		Host.gps(39.78, -89.65, 10);
		await("app ended", () -> exitStatus != null);
		// Passes when any timecard action the bridge recorded has "4" in its second slot.
		assertTrue(server.bridge().timecardActions().stream().anyMatch(a -> "4".equals(a[1])));
	}
}
