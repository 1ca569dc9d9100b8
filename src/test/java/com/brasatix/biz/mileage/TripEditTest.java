/*
 * Opens an ended trip's details, edits it twice and checks the MDM2055 update sent each time. The
 * first edit changes the end odometer and notes. The second sets the start to a lone decimal
 * point. The list row is then expected to show the new range and amount.
 */
package com.brasatix.biz.mileage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

/** Trip list -> the trip's details -> Edit: the changed end odometer and notes are stored and sent alone (MDM2055); a start of a lone decimal point is saved as 0. */
public class TripEditTest extends AppTestBase {

	@Test
	public void detailsShowTheTripAndAnEditSendsOnlyTheChangedFields() throws Exception {
		startAndLogIn("1111");
		Trips.startAndEnd(server, "1200", "1215");
		tap("1200.0 - 1215.0");
		// 15.0 mi at 0.65 a mile gives 9.75.
		assertTrue("details with the reimbursement of the default category (0.65 a mile)",
				onScreen("\"Trip details\"") && onScreen("\"15.0 mi\"") && onScreen("\"9.75\""));

		tap("Edit");
		type("#mileage_end_odometer_distance_value", "1220");
		type("#mileage_Notes", "Client lunch");
		tap("Submit");
		await("edit sent", () -> sentCount("MDM2055") == 1);
		String sent = lastSent("MDM2055");
		// Only the trip id and the changed EO and TN go out; the unchanged start odometer is
		// absent.
		assertTrue(sent, sent.contains("<TRP TSID='700' EO='1220.0' TN='Client lunch'/>"));
		// 1220 − 1200 = 20 mi, and 20 × 0.65 = 13.00.
		assertTrue("the list shows the edit", onScreen("\"1200.0 - 1220.0\"") && onScreen("\"13.00\""));

		tap("1200.0 - 1220.0");
		tap("Edit");
		type("#mileage_start_odometer_distance_value", ".");
		type("#mileage_Notes", "Client dinner");
		tap("Submit");
		// The second edit is awaited as the second MDM2055, so its count is 2.
		await("a lone decimal point as the start is saved and sent as 0", () -> sentCount("MDM2055") == 2);
		sent = lastSent("MDM2055");
		assertTrue(sent, sent.contains("SO='0.0'"));
	}
}
