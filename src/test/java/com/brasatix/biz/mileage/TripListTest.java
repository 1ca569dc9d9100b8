/*
 * Ends one manual trip, then checks which list tabs show it. Current trip must lead back to the
 * trip screen, which is prefilled with that trip's end odometer.
 */
package com.brasatix.biz.mileage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

/** Trip list: the ended manual trip is under all and manual trips, not automatic; "Current trip" goes back to the trip screen. */
public class TripListTest extends AppTestBase {

	@Test
	public void tabsFilterBySourceAndCurrentTripReturns() throws Exception {
		startAndLogIn("1111");
		Trips.startAndEnd(server, "1200", "1215");
		assertTrue(onScreen("\"1200.0 - 1215.0\"") && onScreen("\"15.0 mi\"") && onScreen("\"9.75\""));
		// The trip was entered by hand, so the automatic tab must not list it.
		tap("Automatic trips");
		assertFalse(onScreen("\"1200.0 - 1215.0\""));
		tap("Manual trips");
		assertTrue(onScreen("\"1200.0 - 1215.0\""));
		tap("Current trip");
		// The trip screen's odometer field now holds the last end odometer.
		await("trip screen with the last end odometer", () -> onScreen("field \"1215.0\"  #trip_odometer_value"));
	}
}
