/*
 * Starts a shift, then a manual trip, and taps End shift with device.close.open.trip on. The app
 * must ask first. Yes opens the open trip while the shift stays started, so the server holds only
 * the start-shift action.
 */
package com.brasatix.biz.timecard;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

/** End shift with a trip open (device.close.open.trip) asks first; yes opens the trip to end it. */
public class EndShiftTripPromptTest extends AppTestBase {

	@Test
	public void endShiftWithAnOpenTripAsksAndOpensTheTrip() throws Exception {
		serverSetting("device.gps.max.wait.time", "1", "device.close.open.trip", "1");
		startAndLogIn("1111");
		tap("Timesheet");
		tap("Start shift");
		await("on shift", () -> onScreen("\"End shift\""));
		tap("#5004");
		tap("Mileage");
		type("#trip_odometer_value", "500");
		tap("#mileage_starttrip_startButton");
		// Up to 20 rounds of a fix and a one-second wait, until the trip screen shows End trip.
		for (int i = 0; i < 20 && Host.find("End trip") == null; i++) {
			Host.gps(39.78, -89.65, 10);
			Host.until(1, () -> Host.find("End trip") != null);
		}
		tap("#5004");
		tap("Timesheet");
		tap("End shift");
		// The dialog is found among showing dialogs only, so an older closed one cannot match.
		assertNotNull("asked first", ShiftActionTest.inShowingDialog("A trip is in progress. End it with the shift?"));
		assertTrue(ShiftActionTest.tapInShowingDialog("Yes"));
		await("the open trip", () -> onScreen("\"Start odometer 500.0 "));
		// Only the start shift has reached the server; the end waits for the trip.
		assertTrue("the shift is not ended yet", server.bridge().timecardActions().size() == 1);
	}
}
