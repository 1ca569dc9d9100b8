/*
 * Has drive detection start an automatic trip and then ignores it while its start event is still
 * queued. The test then checks that a later timesheet action still reaches the server. The ignored
 * trip's start also goes out, carrying no server trip id.
 */
package com.brasatix.biz.mileage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

/** Ignore on an automatic trip whose start still waits in the queue: what the app sends after it still goes out. */
public class TripIgnoreTest extends AppTestBase {

	@Test
	public void ignoringTheTripBeforeItsStartIsSentLeavesLaterEventsFlowing() throws Exception {
		// The device gets Play services and the server turns on auto.drive.detect before login, so
		// the option can be switched on in Settings.
		Host.installPlayServices();
		serverSetting("auto.drive.detect", "1");
		startAndLogIn("1111");
		tap("Settings");
		tap("#20");
		tap("Yes");
		tap("#5004");

		// Driving and then running start the automatic trip and bring up the offer to end it.
		assertTrue(Host.activityRecognised("IN_VEHICLE", 100));
		assertTrue(Host.activityRecognised("RUNNING", 100));
		await("the offer to end it", () -> onScreen("\"Ignore\""));
		tap("Ignore"); // the trip and its metadata are deleted while its start still waits in the queue
		tap("Timesheet");
		tap("Start shift");
		// Queued events wait for a fix, so fixes are fed until event 1 (the start shift) arrives.
		Trips.withFixes(() -> !Trips.event(server, "1").isEmpty());
		assertTrue("Start shift reaches the server", !Trips.event(server, "1").isEmpty());
		assertTrue("the ignored trip's start goes out without a server id: " + Trips.event(server, "50"),
				Trips.event(server, "50").contains("TSID='-1'"));
	}
}
