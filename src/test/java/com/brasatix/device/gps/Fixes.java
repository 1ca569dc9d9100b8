/*
 * Builds server-setting key/value arrays for GPS tests, flat in the form AppTestBase.serverSetting
 * and the tests take.
 */
package com.brasatix.device.gps;

/** The GPS settings for the server's data (the device's receiver is console.Host.gps). */
public final class Fixes {

	private Fixes() {
	}

	/** Settings (for AppTestBase.serverSetting) that turn GPS polling on, as a company that tracks its workers has them. */
	public static String[] pollingOn() {
		// Even indexes are keys and odd ones their values.
		return new String[] { "device.gpspolling", "1", "gps.enabled", "1" };
	}

	/**
	 * Settings for hours of operation all day (to 23:59): outside them the app stops collecting once the user has
	 * been idle long enough, and its end-of-hours alarm resets the idle time.
	 */
	public static String[] workingAllDay() {
		// Seven days with a key and a value each need 14 slots; day d goes to 2d-2 and 2d-1, so
		// day 3 fills s[4]="mops.3" and s[5]="0,1439".
		String[] s = new String[14];
		for (int day = 1; day <= 7; day++) {
			s[2 * day - 2] = "mops." + day;
			// Minutes 0 to 1439 of the day run from 00:00 to 23:59.
			s[2 * day - 1] = "0,1439";
		}
		return s;
	}

	/** The setting that lets the stitcher wait up to 20 s for a fix (the sample data has it give up after 2 s). */
	public static String[] stitchWait() {
		// A wait of 20 s, ten times the 2 s the other tests use.
		return new String[] { "device.gps.max.wait.time", "20" };
	}
}
