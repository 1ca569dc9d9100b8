package com.brasatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.shadows.ShadowActivity;

import com.brasatix.device.util.UserSettings;

import console.Host;

/** A barcode scanner app on the device (ZXing's scan intent), and its answer to the app's last scan request. */
public final class ScannerApp {

	/** Installs the scanner and turns the app's barcode setting on. */
	public static void install() {
		UserSettings.setString("device.barcode", "1");
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(Host.activity().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
	}

	/** The scanner returns the given code to the activity that asked for a scan. */
	public static void answer(String code) {
		ShadowActivity device = shadowOf(Host.activity());
		device.receiveResult(device.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		Host.idle(0.5);
	}

	private ScannerApp() {
	}
}
