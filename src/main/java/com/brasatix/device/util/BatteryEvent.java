/*
 * Fixed int ids from 1 to 11. There is no enum or range check, so any int can be passed where
 * these are expected, and changing a value changes what the server receives.
 */
package com.brasatix.device.util;

/** Device event ids sent to the server as DE/@EID (DeviceEventTask). */
public class BatteryEvent {
	public static final int CHARGING = 1;
	public static final int DISCHARGING = 2;
	public static final int SHUTDOWN = 3;
	public static final int AIRPLANE_MODE_ON = 4;
	public static final int AIRPLANE_MODE_OFF = 5;
	public static final int GPS_ON = 6;
	public static final int GPS_OFF = 7;
	public static final int GPS_ENABLED = 8;
	public static final int GPS_DISABLED = 9;
	public static final int LOW_MEMORY = 10;
	public static final int POWER_UP = 11;
}
