package com.samsung.android.sdk;

import android.os.Build;

/** Stand-in for Samsung's SDK vendor check: true on devices whose maker is Samsung. */
public class SsdkVendorCheck {
	public static boolean isSamsungDevice() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.trim().equalsIgnoreCase("samsung");
	}
}
