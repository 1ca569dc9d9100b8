package com.google.android.gms.location;

/** Stand-in for Play services' LocationRequest: how often and how precisely locations are wanted. */
public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;
	public static final int PRIORITY_NO_POWER = 105;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 3600000L;
	private long fastestInterval = 600000L;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * Keeps the fastest interval; Play services lowers an unset one to a sixth of this.
	 */
	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public long getInterval() {
		return interval;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}
}
