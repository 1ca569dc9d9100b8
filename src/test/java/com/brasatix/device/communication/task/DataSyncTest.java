/*
 * Logs in, then changes the server's data: a new job, two jobs and a location deleted, a message
 * added, and the points-of-interest setting turned off. A sync started from the sync tab must
 * bring all of these to home. The job list must show only the new job.
 */
package com.brasatix.device.communication.task;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

/** A second sync, started from the sync tab, brings what the office changed and removes what it deleted. */
public class DataSyncTest extends AppTestBase {

	@Test
	public void theSyncTabBringsNewRecordsSettingsAndDeletions() throws Exception {
		startAndLogIn("1111");
		// Job 9003 is added with an address; after the sync it must be the only job listed.
		server.bridge().putRecord("<J D=\"9003|R-9003|Gutter cleaning|2|Normal|||30\" SOID=\"1\"><AD N=\"Lou Fry\" STR=\"9 Elm St\" C=\"Springfield\"/></J>");
		server.bridge().deleteRecord("J", "9001");
		server.bridge().deleteRecord("J", "9002");
		// The current time as the message timestamp keeps the message recent.
		server.bridge().putRecord("<M D=\"503|-|Dispatch|" + System.currentTimeMillis() + "|Van|Van 1 is at the depot.\"/>");
		server.bridge().deleteRecord("L", "L-1");
		// Turning device.poi off must remove the Points of interest entry from home.
		server.bridge().putRecord("<P N=\"device.poi\" V=\"0\"/>");

		// #5006 is the sync control; the changes count only after this sync.
		tap("#5006");
		// The home counts change only together once the sync is applied, so all three are waited
		// for.
		await("the changes on home", () -> onScreen("\"1 Job\"") && onScreen("\"3 Messages\"") && onScreen("\"1 Location\""));
		assertFalse(onScreen("Points of interest"));
		tap("1 Job");
		await("the jobs list", () -> onScreen("Gutter cleaning"));
		assertFalse(onScreen("Boiler repair"));
		assertFalse(onScreen("O'Brien furnace check"));
	}
}
