/*
 * Static helpers that format dates in the device's locale and count local calendar days;
 * daysBetween and isYesterday rest on dayNumber, which numbers each day in local time.
 */
package com.brasatix.device.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/** Calendar-day arithmetic and short date/time texts for lists. */
public class DateFormatter {

	public static String formatDate(Date date) {
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String formatTime(Date date) {
		return date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/** Calendar days from the second date to the first: 0 on the same day, 1 if the first is the next day. */
	public static int daysBetween(Date first, Date second) {
		// Example: 23:30 and 00:30 on the following day are one hour apart, yet their day numbers
		// differ by 1, so the result is 1.
		return (int) (dayNumber(first) - dayNumber(second));
	}

	/** The same time of day, one calendar day earlier. */
	public static Date yesterday(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, -1);
		return c.getTime();
	}

	public static boolean isYesterday(Date date) {
		// Measured against the current time, so the answer changes at local midnight.
		return date != null && daysBetween(new Date(), date) == 1;
	}

	/** Recent = the day before today. */
	public static boolean isRecent(Date date) {
		return isYesterday(date);
	}

	/** A relative date text ("in 2 hours", "yesterday") as a label: first letter upper case. */
	public static String reformatDate(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	private static long dayNumber(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Adding the zone and daylight offsets turns UTC milliseconds into local wall time before
		// dividing; floorDiv keeps days before the epoch from rounding toward zero.
		long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		return Math.floorDiv(local, 24L * 60 * 60 * 1000);
	}
}
