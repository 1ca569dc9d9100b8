package com.brasatix.biz.mileage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

/** Options -> Drive detection on: driving starts an automatic trip; walking then offers to end it. */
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
		tap("#5004");
		tap("Mileage");
		await("the automatic trip on the trip screen", () -> onScreen("\"Start odometer 0.0 ") && onScreen("\"End trip\""));

		assertTrue(Host.activityRecognised("WALKING", 100));
		await("the offer to end it, with Ignore for an automatic trip",
				() -> onScreen("\"You seem to have stopped driving. End the trip?\"") && onScreen("\"Ignore\""));
	}
}
