/*
 * Drives the timesheet tile through Start shift and then Start break. After each tap it waits
 * until the server has recorded one more timecard action, and checks that action's fields. It then
 * checks that the buttons now shown are the only ones allowed next. The event record queued before
 * login makes the server answer the break with a message that must appear in a dialog and be
 * dismissed before the break state shows.
 */
package com.brasatix.biz.timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

/** Timesheet tile: start shift, then start break; each action reaches the server and leaves only the actions allowed next; the server's answer is shown. */
public class TimesheetTest extends AppTestBase {

	@Test
	public void shiftActionsReachTheServerAndChangeTheAllowedActions() throws Exception {
		// Cuts the wait for a GPS fix to 1 s, so each action goes out quickly without a real fix.
		serverSetting("device.gps.max.wait.time", "1");
		// Queued before login so that the break action's reply carries this message back to the
		// app.
		serverRecords("<EVENTMSG WATID=\"2\" M=\"Enjoy your break.\"/>\n");
		startAndLogIn("1111");
		tap("Timesheet");
		// Before any action only Start shift is offered; End shift and Start break must be absent.
		assertTrue(onScreen("\"Ann\"") && onScreen("\"Start shift\"") && !onScreen("\"End shift\"") && !onScreen("\"Start break\""));

		tap("Start shift");
		await("start shift at the server", () -> server.bridge().timecardActions().size() == 1);
		// Index 0 of each recorded action must be 101 and index 1 the action code: 1 after Start
		// shift, 2 after Start break.
		assertEquals("101", server.bridge().timecardActions().get(0)[0]);
		assertEquals("1", server.bridge().timecardActions().get(0)[1]);
		assertTrue(onScreen("\"End shift\"") && onScreen("\"Start break\"") && onScreen("\"On shift\""));
		assertTrue(onScreen("M - Start shift\""));

		tap("Start break");
		await("start break at the server", () -> server.bridge().timecardActions().size() == 2);
		assertEquals("2", server.bridge().timecardActions().get(1)[1]);
		await("the office's answer", () -> ShiftActionTest.inShowingDialog("Enjoy your break.") != null);
		ShiftActionTest.tapInShowingDialog("OK");
		await("on break", () -> onScreen("\"End break\"") && onScreen("\"On break\""));
		// While on break, End shift is withheld until the break ends.
		assertFalse(onScreen("\"End shift\""));
	}
}
