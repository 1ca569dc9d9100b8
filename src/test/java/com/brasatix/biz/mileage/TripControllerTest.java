/*
 * Runs a manual trip end to end through the trip screen, using the Trips helpers to start and end
 * it and to read the events back. The first end odometer is refused before a valid one is
 * accepted.
 */
package com.brasatix.biz.mileage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

/** Mileage: start a trip with the start odometer (event 50), end it with the end odometer (event 51); an end odometer below the start is refused. */
public class TripControllerTest extends AppTestBase {

	@Test
	public void startAndEndATripSendTheirEventsWithTheServersTripId() throws Exception {
		startAndLogIn("1111");
		Trips.start(server, "1200");
		// 1100 is below the 1200 start, so End trip must show the refusal.
		type("#trip_odometer_value", "1100");
		tap("End trip");
		assertTrue("refused", onScreen("\"The end odometer can't be less than the start odometer.\""));
		tap("OK");
		Trips.end(server, "1215");
		String start = Trips.event(server, "50"), end = Trips.event(server, "51");
		// The start goes out with TSID -1, and the end with the 700 the server returned.
		assertTrue(start, start.contains("SO='1200.0'") && start.contains("TSID='-1'"));
		assertTrue("the end carries the trip id the server gave: " + end, end.contains("TSID='700'") && end.contains("EO='1215.0'"));
		// 1215 − 1200 gives the 15.0 mi shown.
		assertTrue(onScreen("\"1200.0 - 1215.0\"") && onScreen("\"15.0 mi\""));
	}
}
