/*
 * Converts miles to kilometres with the exact international factor: 10 miles give 16.09344 km.
 */
package com.brasatix.device.util;

/** Distance unit conversion. */
public class DistanceUtils {
	public static final double KILOMETERS_PER_MILE = 1.609344;

	public static double milesToKilometers(double miles) {
		return miles * KILOMETERS_PER_MILE;
	}
}
