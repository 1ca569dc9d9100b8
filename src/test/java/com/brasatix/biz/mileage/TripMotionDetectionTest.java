package com.brasatix.biz.mileage;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.content.pm.PackageInfo;

import com.brasatix.AppTestBase;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import console.Host;

/** Options -> Drive detection on: driving starts an automatic trip; walking then offers to end it. */
public class TripMotionDetectionTest extends AppTestBase {

	@Test
	public void drivingStartsAnAutomaticTripAndWalkingOffersToEndIt() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		serverSetting("auto.drive.detect", "1");
		startAndLogIn("1111");
		tap("Settings");
		Host.find("#20").performClick(); // the Drive detection row's checkbox (its id is the option's action, 20)
		Host.idle(0.5);
		tap("Yes");

		deliver(DetectedActivity.IN_VEHICLE);
		tap("#5004");
		tap("Mileage");
		await("the automatic trip on the trip screen", () -> onScreen("\"Start odometer 0.0 ") && onScreen("\"End trip\""));

		deliver(DetectedActivity.WALKING);
		await("the offer to end it, with Ignore for an automatic trip",
				() -> onScreen("\"You seem to have stopped driving. End the trip?\"") && onScreen("\"Ignore\""));
	}

	private static void deliver(int type) {
		ActivityRecognitionResult r = new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(type, 100)), System.currentTimeMillis());
		assertTrue(new ActivityRecognitionClient(RuntimeEnvironment.getApplication()).deliver(r) > 0);
	}
}
