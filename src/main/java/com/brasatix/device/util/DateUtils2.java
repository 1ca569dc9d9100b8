/*
 * Converts dates to and from the 17-digit compact form and formats dates, times and durations for
 * display. Null dates become NEVER in compact form and empty text on screen; unreadable compact
 * strings become null, or the current time when parseCompact is asked for that.
 */
package com.brasatix.device.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server protocol writes them (compact "yyyyMMddHHmmssSSS", local time; "never" is
 * 20010101000000000) and as screens show them.
 */
public class DateUtils2 {
	public static final String COMPACT_PATTERN = "yyyyMMddHHmmssSSS";
	public static final String NEVER = "20010101000000000";
	private static final long DAY = 24L * 60 * 60 * 1000;

	public static String toCompactString(Date date) {
		if (date == null) {
			// A missing date goes out as the NEVER marker rather than as an empty value.
			return NEVER;
		}
		return new SimpleDateFormat(COMPACT_PATTERN, Locale.US).format(date);
	}

	/**
	 * Reads a compact date; shorter values (e.g. "20240131" or "202401311530") are read as far as
	 * they go. Null for a blank or malformed value.
	 */
	public static Date parseCompact(String value) {
		if (value == null) {
			return null;
		}
		String digits = value.trim();
		// Only 8 to 17 digits are accepted; anything shorter than a full day part or longer than
		// the pattern is refused before parsing.
		if (digits.length() < 8 || digits.length() > COMPACT_PATTERN.length() || !StringUtils.isNumeric(digits)) {
			return null;
		}
		StringBuilder padded = new StringBuilder(digits);
		// Missing trailing fields are filled with zeros: a 12-digit value gets five, so seconds
		// and milliseconds read as 0.
		while (padded.length() < COMPACT_PATTERN.length()) {
			padded.append('0');
		}
		SimpleDateFormat format = new SimpleDateFormat(COMPACT_PATTERN, Locale.US);
		// Strict parsing makes a month of 13 or an hour of 25 give null instead of rolling into
		// the next field.
		format.setLenient(false);
		try {
			return format.parse(padded.toString());
		} catch (ParseException e) {
			return null;
		}
	}

	/** As parseCompact; with orNow, a value that can't be read gives the current time. */
	public static Date parseCompact(String value, boolean orNow) {
		Date date = parseCompact(value);
		if (date == null && orNow) {
			date = new Date();
		}
		return date;
	}

	/** Server dates come in the compact form. */
	public static Date parse(String value) {
		return parseCompact(value);
	}

	/** For logs: "yyyy-MM-dd HH:mm:ss.SSS". */
	public static String toDisplayString(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
	}

	public static String formatDateTime(Date date) {
		if (date == null) {
			return "";
		}
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}

	public static String formatDateOnly(Date date) {
		if (date == null) {
			return "";
		}
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	public static String formatTimeOnly(Date date) {
		if (date == null) {
			return "";
		}
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/** A span as "h:mm", or "h:mm:ss" with seconds; negative spans count as 0. */
	public static String formatDuration(long millis, boolean withSeconds) {
		// Example: 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving "1:02"
		// or "1:02:05"; hours are not wrapped, so 90,000 s gives "25:00".
		long total = Math.max(0, millis) / 1000;
		long hours = total / 3600;
		long minutes = (total / 60) % 60;
		long seconds = total % 60;
		String text = hours + ":" + (minutes < 10 ? "0" : "") + minutes;
		if (withSeconds) {
			text += ":" + (seconds < 10 ? "0" : "") + seconds;
		}
		return text;
	}

	/** Midnight at the start of the current day, in epoch milliseconds. */
	public static long startOfToday() {
		return truncateMillis(new Date()).getTime();
	}

	/** The date with its time of day dropped (midnight, local time). */
	public static Date truncateMillis(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Whole days from the second compact date to the first (positive when the first is later). */
	public static long daysBetweenStrings(String later, String earlier) {
		Date a = parseCompact(later);
		Date b = parseCompact(earlier);
		if (a == null || b == null) {
			return 0;
		}
		// Integer division truncates toward zero: 36 hours gives 1 and minus 36 hours gives -1.
		return (a.getTime() - b.getTime()) / DAY;
	}
}
