package com.brasatix.biz.mileage;

import com.brasatix.device.gps.Fixes;

import console.Host;
import stubserver.StubServer;

/** Starts and ends a manual trip through the trip screen, from home. */
final class Trips {

	private Trips() {
	}

	static String event(StubServer server, String id) {
		return server.bridge().events().stream().filter(e -> e.contains("WATID='" + id + "'")).findFirst().orElse("");
	}

	static void startAndEnd(StubServer server, String startOdometer, String endOdometer) {
		Host.tap("Mileage");
		Host.type("#trip_odometer_value", startOdometer);
		Host.tap("#mileage_starttrip_startButton");
		Fixes.feed(39.78, -89.65, 10);
		Host.until(15, () -> !event(server, "50").isEmpty() && Host.find("End trip") != null);
		Host.type("#trip_odometer_value", endOdometer);
		Host.tap("End trip");
		Fixes.feed(39.80, -89.64, 10);
		Host.until(15, () -> !event(server, "51").isEmpty() && Host.find("Current trip") != null);
	}
}
