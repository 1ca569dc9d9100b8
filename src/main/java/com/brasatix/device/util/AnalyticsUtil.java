/*
 * Writes usage events as info lines under the "Analytics" tag. The version with properties adds
 * them as " key=value" pairs after the event name.
 */
package com.brasatix.device.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events (screen taps and the like). No analytics service is part of this build, so each
 * event is written to the app's log, where it reaches the server with the log upload.
 */
public class AnalyticsUtil {
	private static final Logger2 log = Logger2.getLogger("UIInfo");

	public static void logEvent(String event) {
		log.info("Analytics", event);
	}

	public static void logEvent(String event, HashMap<String, String> properties) {
		// For example, "tap" with {screen=jobs} logs "tap screen=jobs". A null event logs as
		// "null". HashMap order is not fixed, so the order of the pairs in the line can vary.
		StringBuilder sb = new StringBuilder(String.valueOf(event));
		if (properties != null) {
			for (Map.Entry<String, String> e : properties.entrySet()) {
				sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
			}
		}
		log.info("Analytics", sb.toString());
	}
}
