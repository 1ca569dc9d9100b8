/*
 * Shared helpers for the mileage tests that drive the trip screen through Host and read back the
 * events the stub server received. start and end each type an odometer, tap a button and then feed
 * GPS fixes until the matching event (50 or 51) appears and the screen has moved on. startAndEnd
 * calls them in that order, because end expects the trip screen that start left open.
 */
package com.brasatix.biz.mileage;

import console.Host;
import stubserver.StubServer;

/** Starts and ends a manual trip through the trip screen, from home. */
final class Trips {

	private Trips() {
	}

	/**
	 * Returns the first event carrying the given WATID, or "" if none has arrived yet. Callers
	 * poll on that emptiness.
	 */
	static String event(StubServer server, String id) {
		return server.bridge().events().stream().filter(e -> e.contains("WATID='" + id + "'")).findFirst().orElse("");
	}

	static void startAndEnd(StubServer server, String startOdometer, String endOdometer) {
		start(server, startOdometer);
		end(server, endOdometer);
	}

	static void start(StubServer server, String startOdometer) {
		Host.tap("Mileage");
		Host.type("#trip_odometer_value", startOdometer);
		// Fails with a screen dump if the Start trip label is missing, before tapping the button
		// by its id.
		org.junit.Assert.assertNotNull("the start button's label\n" + Host.screen(), Host.find("Start trip"));
		Host.tap("#mileage_starttrip_startButton");
		// Done once event 50 is on the server and the screen shows End trip.
		withFixes(() -> !event(server, "50").isEmpty() && Host.find("End trip") != null);
	}

	static void end(StubServer server, String endOdometer) {
		Host.type("#trip_odometer_value", endOdometer);
		Host.tap("End trip");
		// Done once event 51 is on the server and the screen shows Current trip.
		withFixes(() -> !event(server, "51").isEmpty() && Host.find("Current trip") != null);
	}

	/** Waits while the device's GPS gives a fix each second: events wait for a fix to send with them. */
	static void withFixes(java.util.function.BooleanSupplier check) {
		// At most 30 rounds of one fix and up to a second's wait each. It returns quietly if the
		// check never passes, so callers assert afterwards.
		for (int i = 0; i < 30 && !check.getAsBoolean(); i++) {
			Host.gps(39.78, -89.65, 10);
			Host.until(1, check);
		}
	}
}
