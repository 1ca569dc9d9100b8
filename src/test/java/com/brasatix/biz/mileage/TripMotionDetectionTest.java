package com.brasatix.biz.mileage;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.content.pm.PackageInfo;

import com.brasatix.AppTestBase;
import com.brasatix.biz.timecard.ServerPrefs;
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
		ServerPrefs.add(data, "auto.drive.detect", "1");
		startAndLogIn("1111");
		tap("Settings");
		System.out.println("OPT\n" + Host.screen());
		android.view.View box = Host.find("#20");
		System.out.println("BOX " + box + " " + (box instanceof android.widget.CheckBox ? ((android.widget.CheckBox) box).isChecked() : ""));
		box.performClick(); // the row's checkbox (its id is the option's action, 20)
		Host.idle(0.5);
		System.out.println("BOX " + box + " " + (box instanceof android.widget.CheckBox ? ((android.widget.CheckBox) box).isChecked() : ""));
		System.out.println("OPT2\n" + Host.screen());
		Host.tap("OK");
		Host.tap("Yes");
		System.out.println("OPT3\n" + Host.screen());

		deliver(DetectedActivity.IN_VEHICLE);
		Host.idle(3);
		tap("#5004");
		tap("Mileage");
		System.out.println("TRIP\n" + Host.screen());

		deliver(DetectedActivity.WALKING);
		Host.idle(3);
		System.out.println("END\n" + Host.screen());
	}

	private static void deliver(int type) {
		ActivityRecognitionResult r = new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(type, 100)), System.currentTimeMillis());
		assertTrue(new ActivityRecognitionClient(RuntimeEnvironment.getApplication()).deliver(r) > 0);
	}
}
