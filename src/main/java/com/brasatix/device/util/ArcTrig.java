/*
 * Clamps the argument to [-1, 1] before calling Math.acos. A NaN argument stays NaN, because
 * Math.min and Math.max pass NaN through.
 */
package com.brasatix.device.util;

/**
 * Inverse trigonometry for distance sums. Rounding can put a cosine a hair outside [-1, 1] (two
 * equal points give 1.0000000000000002), where Math.acos answers NaN; the value is clamped first.
 */
public final class ArcTrig {

	private ArcTrig() {
	}

	public static double acos(double x) {
		return Math.acos(Math.max(-1d, Math.min(1d, x)));
	}
}
