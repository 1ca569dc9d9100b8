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
