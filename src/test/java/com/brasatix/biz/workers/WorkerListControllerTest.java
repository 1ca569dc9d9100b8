/*
 * Opens the supervisor's workers list, built from synced data, where one worker's last action is
 * Start shift and another's is End shift. It ends the shift of the worker who is on shift and
 * checks that the server recorded that worker's id, not the device user's. It then checks that the
 * worker's timesheet reflects the change while the device user's own timesheet does not.
 */
package com.brasatix.biz.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

/** Supervisor: the synced workers with their status; End shift applies to the worker on shift, not to the device user. */
public class WorkerListControllerTest extends AppTestBase {

	@Test
	public void endShiftAppliesToTheManagedWorkerOnShift() throws Exception {
		// A 1 s GPS wait keeps the End shift action from being held back waiting for a fix.
		serverSetting("device.gps.max.wait.time", "1");
		startAndLogIn("1111");
		tap("Workers");
		// A row's status text begins with the last action, so "Start shift - " marks the worker
		// who is on shift.
		assertTrue(onScreen("\"Bob Ray\"") && onScreen("\"Start shift - ") && onScreen("\"Cy Old\"") && onScreen("\"End shift - "));

		tap("End shift");
		tap("Yes");
		await("the action at the server", () -> server.bridge().timecardActions().size() == 1);
		// Only the first two fields are compared: worker 102 and action code 4; any later fields
		// are ignored.
		assertArrayEquals(new String[] { "102", "4" }, java.util.Arrays.copyOf(server.bridge().timecardActions().get(0), 2));
		// Once the action is recorded, no row may still show Start shift as its status.
		await("Bob Ray off shift", () -> !onScreen("\"Start shift - "));

		tap("Bob Ray");
		await("Bob Ray's timesheet", () -> onScreen("\"Bob Ray\"") && onScreen("\"Start shift\"") && onScreen("End shift\""));
		tap("#5004");
		tap("Timesheet");
		// The device user never acted, so the own timesheet must still offer only Start shift.
		assertTrue("the device user is still off shift", onScreen("\"Start shift\"") && !onScreen("\"End shift\""));
	}
}
