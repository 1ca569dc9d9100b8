/*
 * Stores a boolean flag in a shared-preferences file that has the same name as its key.
 */
package com.brasatix.device.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasatix.device.BackgroundService;

/**
 * Flags that must be readable before the database opens (e.g. launchAppOnPowerUP, read by the boot
 * receiver). Each flag lives in a shared-preferences file named like the key, under that key.
 */
public class PreferenceStore {
	public static void saveBoolean(String key, boolean value) {
		Context context = BackgroundService.appContext;
		// Requires BackgroundService.appContext to be set; mode 0 is Context.MODE_PRIVATE.
		SharedPreferences.Editor editor = context.getSharedPreferences(key, 0).edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so the flag is stored before this returns.
		editor.commit();
	}
}
