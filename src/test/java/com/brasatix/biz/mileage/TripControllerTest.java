package com.brasatix.biz.mileage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

/** Mileage: start a trip with the start odometer (event 50), end it with the end odometer (event 51). */
public class TripControllerTest extends AppTestBase {

	@Test
	public void startAndEndATripSendTheirEventsWithTheServersTripId() throws Exception {
		startAndLogIn("1111");
		Trips.startAndEnd(server, "1200", "1215");
		String start = Trips.event(server, "50"), end = Trips.event(server, "51");
		assertTrue(start, start.contains("SO='1200.0'") && start.contains("TSID='-1'"));
		assertTrue("the end carries the trip id the server gave: " + end, end.contains("TSID='700'") && end.contains("EO='1215.0'"));
		assertTrue(onScreen("\"1200.0 - 1215.0\"") && onScreen("\"15.0 mi\""));
	}
}
