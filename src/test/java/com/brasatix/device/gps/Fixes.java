package com.brasatix.device.gps;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.brasatix.device.ServerData;

/** Hands a position to Android's LocationManager, as the device's GPS receiver would; GPS settings for the server's data. */
public final class Fixes {

	private Fixes() {
	}

	/** Turns GPS polling on in the stand-in server's data (settings the app gets on activation and sync). */
	public static void pollingOn(File data) throws IOException {
		ServerData.set(data, "device.gpspolling", "1");
		ServerData.set(data, "gps.enabled", "1");
	}

	/**
	 * Hours of operation all day (to 23:59): outside them the app stops collecting once the user has been idle
	 * long enough, and its end-of-hours alarm resets the idle time.
	 */
	public static void workingAllDay(File data) throws IOException {
		for (int day = 1; day <= 7; day++) ServerData.set(data, "mops." + day, "0,1439");
	}

	/** Lets the stitcher wait up to 20 s for a fix (the sample data has it give up after 2 s). */
	public static void stitchWait(File data) throws IOException {
		ServerData.set(data, "device.gps.max.wait.time", "20");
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
