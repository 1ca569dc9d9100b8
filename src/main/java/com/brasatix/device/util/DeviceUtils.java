/*
 * Helpers that share process-wide static state: a scale factor multiplied in by scaleInt and
 * scaleFloat, two flags that are only stored and read back, and a cache of DecimalFormat objects
 * used by roundHalfUp. Also offers BigDecimal rounding, a camera check through the running
 * NativeActivity, and 400 ms vertical slide animations.
 */
package com.brasatix.device.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.brasatix.device.NativeActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class DeviceUtils {

	private static float scale = 1;
	private static boolean scaleEnabled;
	private static boolean debugFlag = false;

	/**
	 * Rounds the exact binary value of the double, so 2.675, which is stored as slightly less,
	 * gives 2.67 with two places.
	 */
	public static double roundDouble(double value, int places){
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}
	
	/**
	 * The cast truncates toward zero: with scale 1.5, 3 becomes 4 (from 4.5). scaleEnabled is not
	 * consulted here or in scaleFloat.
	 */
	public static int scaleInt(int value) {
		return (int)(value * scale);
	}

	public static void setScale2(float scale) {
		DeviceUtils.scale = scale;
	}
	
	public static void setScaleEnabled(boolean scaleEnabled){
		DeviceUtils.scaleEnabled = scaleEnabled;
	}
	
	public static boolean isScaleEnabled() {
		return scaleEnabled;
	}
	private static final Pattern nineRunPattern = Pattern.compile("\\d*\\.\\d*9{6,}\\d*");

	public static double roundHalfUp(double d, int precision) {
		// fix potential floating point problems (long runs of nines)
		String dStr = String.valueOf(d);
		// Rounding first to two extra places turns 0.1249999999 into 0.125, so precision 2 then
		// yields 0.13 rather than 0.12.
		if (nineRunPattern.matcher(dStr).matches()) {
			DecimalFormat format = getFormat(precision + 2);
			format.setRoundingMode(RoundingMode.HALF_UP);
			d = Double.valueOf(format.format(d));
		}

		DecimalFormat format = getFormat(precision);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return Double.valueOf(format.format(d));
	}

	public static int scaleFloat(float f) {
		return (int)(f * scale);
	}
	
	private static Map<Integer, DecimalFormat> formatCache = new HashMap<Integer, DecimalFormat>();

	/**
	 * Builds a pattern of a point followed by precision '#' marks, e.g. ".##" for 2, which drops
	 * trailing zeros. Each precision's format is built once and reused, which is why callers set
	 * the rounding mode each time.
	 */
	private static DecimalFormat getFormat(int precision) {
		DecimalFormat format = formatCache.get(precision);
		if (format == null) {
			StringBuffer f = new StringBuffer(".");
			for (int i = 0; i < precision; i++) {
				f.append("#");
			}
			format = new DecimalFormat(f.toString());
			formatCache.put(precision,  format);
		}
		return format;
	}

	public static void setDebugFlag(boolean debugFlag) {
		DeviceUtils.debugFlag = debugFlag;
	}

	public static boolean isDebugFlag() {
		return debugFlag;
	}
	
	public static boolean hasCamera() {
		// Dereferences NativeActivity.instance, so that field must be set before this is called.
		return NativeActivity.instance.getPackageManager().hasSystemFeature("android.hardware.camera");
	}
	
	public static Animation createSlideInAnimation() {
        // Starts one full view height below its resting place and slides up to it, accelerating.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );

        animation.setDuration(400);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
	}

	public static Animation createSlideOutAnimation() {
		// Mirror of the slide-in: moves from the resting place down by one full view height.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f
        );

        animation.setDuration(400);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
	}
}
