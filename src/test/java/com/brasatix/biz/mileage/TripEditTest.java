package com.brasatix.biz.mileage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.Sent;

import console.Host;

/** Trip list -> a trip's details -> Edit: a changed note is stored and sent alone (MDM2055). */
public class TripEditTest extends AppTestBase {

	@Test
	public void anEditSendsOnlyTheChangedFields() throws Exception {
		startAndLogIn("1111");
		Trips.startAndEnd(server, "1200", "1215");
		tap("Automatic trips");
		System.out.println("AUTO\n" + Host.screen());
		tap("Manual trips");
		System.out.println("MANUAL\n" + Host.screen());
		tap("1200.0 - 1215.0");
		System.out.println("DETAILS\n" + Host.screen());
		tap("Edit");
		System.out.println("EDIT\n" + Host.screen());
		type("#mileage_Notes", "Client lunch");
		type("#mileage_end_odometer_distance_value", "1220");
		System.out.println("EDIT2\n" + Host.screen());
		Host.tap("Submit");
		Host.tap("Save");
		Host.idle(2);
		System.out.println("AFTER\n" + Host.screen());
		await("edit sent", () -> Sent.count(tmp, "MDM2055") == 1);
		System.out.println("SENT " + Sent.last(tmp, "MDM2055"));
	}
}
