/*
 * Switches on drive detection and feeds activity recognitions to start an automatic trip, then
 * stop it. The start event is checked for its odometer and source, and the trip screen is then
 * checked to show the trip. A walking recognition brings up the end offer, and ending through it
 * must send an end event carrying the server's trip id.
 */
package com.brasatix.biz.mileage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

/** Options -> Drive detection on: driving starts an automatic trip (event 50, source 1); walking then offers to end it, and the end carries the server's trip id. */
public class TripMotionDetectionTest extends AppTestBase {

	@Test
	public void drivingStartsAnAutomaticTripAndWalkingOffersToEndIt() throws Exception {
		Host.installPlayServices();
		serverSetting("auto.drive.detect", "1");
		startAndLogIn("1111");
		tap("Settings");
		tap("#20"); // the Drive detection row's checkbox (its id is the option's action, 20)
		tap("Yes");

		assertTrue(Host.activityRecognised("IN_VEHICLE", 100));
		// The start event waits for a GPS fix, so fixes are fed until event 50 arrives.
		Trips.withFixes(() -> !Trips.event(server, "50").isEmpty());
		String start = Trips.event(server, "50");
		// An automatic trip starts at odometer 0.0 and carries TES 1.
		assertTrue("the start is sent with the automatic source: " + start, start.contains("SO='0.0'") && start.contains("TES='1'"));
		tap("#5004");
		tap("Mileage");
		// The trip screen shows the automatic trip's 0.0 start and an End trip button.
		await("the automatic trip on the trip screen", () -> onScreen("\"Start odometer 0.0 ") && onScreen("\"End trip\""));

		assertTrue(Host.activityRecognised("WALKING", 100));
		await("the offer to end it, with Ignore for an automatic trip",
				() -> onScreen("\"You seem to have stopped driving. End the trip?\"") && onScreen("\"Ignore\""));
		tap("#button1"); // End trip
		// 12 is typed as the end odometer, above the 0.0 start, so the end is accepted.
		Trips.end(server, "12");
		String end = Trips.event(server, "51");
		assertTrue("the end carries the trip id the server gave: " + end, end.contains("TSID='700'"));
	}
}
