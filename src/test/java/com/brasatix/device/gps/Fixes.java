package com.brasatix.device.gps;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Hands a position to Android's LocationManager, as the device's GPS receiver would. */
public final class Fixes {

	private Fixes() {
	}

	/** Turns GPS polling on in the stand-in server's data (settings the app gets on its first sync). */
	public static void pollingOn(java.io.File data) throws java.io.IOException {
		String xml = new String(java.nio.file.Files.readAllBytes(data.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		xml = xml.replace("<P N=\"device.gpspolling\" V=\"0\"/>", "<P N=\"device.gpspolling\" V=\"1\"/><P N=\"gps.enabled\" V=\"1\"/>");
		java.nio.file.Files.write(data.toPath(), xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Sets hours of operation for all of every day (to 23:59) in the stand-in server's data: outside them the app
	 * stops collecting once the user has been idle long enough, and its end-of-hours alarm resets the idle time.
	 */
	public static void workingAllDay(java.io.File data) throws java.io.IOException {
		StringBuilder hoo = new StringBuilder();
		for (int day = 1; day <= 7; day++) hoo.append("<P N=\"mops.").append(day).append("\" V=\"0,1439\"/>");
		String xml = new String(java.nio.file.Files.readAllBytes(data.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		java.nio.file.Files.write(data.toPath(), xml.replace("<P N=\"device.gpspolling\"", hoo + "<P N=\"device.gpspolling\"").getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** Lets the stitcher wait up to 20 s for a fix (the sample data has it give up after 2 s). */
	public static void stitchWait(java.io.File data) throws java.io.IOException {
		String xml = new String(java.nio.file.Files.readAllBytes(data.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		xml = xml.replace("<P N=\"device.gps.max.wait.time\" V=\"2\"/>", "<P N=\"device.gps.max.wait.time\" V=\"20\"/>");
		java.nio.file.Files.write(data.toPath(), xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public static void feed(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
	}
}
