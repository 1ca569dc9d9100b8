/*
 * Keeps user settings as strings in a static Hashtable keyed by name, backed by the persistence
 * service from ServiceManager. Readers consult only this table, so persisted values appear only
 * after loadPersistentSettings or cacheSetting puts them there. Each setter wraps the key and a
 * text form of the value in a UserSettingRecord, saves it, then caches it. removeSetting deletes
 * from storage, then from the table.
 */
package com.brasatix.device.util;

import com.brasatix.biz.auth.UserSettingRecord;
import com.brasatix.collections.SortableList;
import com.brasatix.device.system.service.ServiceManager;

import java.util.Hashtable;

public class UserSettings {

	private static Hashtable settingsMap = new Hashtable();
	private static final Logger2 logger = Logger2.getLogger("UIInfo");

	/**
	 * @see getLong
	 */
	public static int getInt(String key, int defaultValue) {
		// The cast keeps the low 32 bits, so a stored 4294967297 reads as 1.
		return (int) getLong(key, defaultValue);
	}

	/**
	 * Gets a long setting.  If the setting is not stored or is in an invalid
	 * format, it returns the default value.
	 */
	public static long getLong(String key, long defaultValue) {
		long retVal = defaultValue;
		String longStr = getString(key);
		if (longStr != null) {
			try {
				retVal = Long.parseLong(longStr);
			} catch (NumberFormatException nfe){
				logger.error("UserSettingManager", "Number format exception parsing Long user setting.  Will use default user setting");
			}
		}
		return retVal;
	}

	public static String getString(String key) {
		return (String) settingsMap.get(key);
	}
	
	public static String getStringOrDefault(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	public static void clear() {
		settingsMap.clear();
	}

	/**
	 * Persists a setting and then stores it in the in-memory cache.
	 */
	public static void saveSetting(UserSettingRecord us) {
		ServiceManager.getInstance().getPersistenceService().save(us);
		cacheSetting(us);
	}

	public static boolean getBoolean(String key, boolean b) {
		// Only an exact "1" reads as true; values such as "true" or "yes" read as false.
		return getStringOrDefault(key, b ? "1" : "0").equals("1");
	}

	public static void loadPersistentSettings() {
		// The load runs once: if anything is cached, including a setting saved before this call,
		// the whole load is skipped. Calling clear lets a later call reload.
		if (!settingsMap.isEmpty()) {
			return;
		}

		logger.debug("UserSettingManager", "PersistenceManager.loadPersistentUserSettings");
		SortableList s = ServiceManager.getInstance().getPersistenceService().queryAll(UserSettingRecord.descriptor);

		for (int i = 0; i < s.size(); i++) {
			UserSettingRecord us = (UserSettingRecord) s.get(i);
			cacheSetting(us);
		}
	}

	public static void cacheSetting(UserSettingRecord us) {
		// Hashtable rejects null, so a record whose KEY or VALUE is null makes this throw
		// NullPointerException. An existing key is overwritten.
		settingsMap.put(us.get("KEY"), us.get("VALUE"));
	}

	public static void removeSetting(String key) {
		ServiceManager.getInstance().getPersistenceService().deleteObject(UserSettingRecord.descriptor, (Object) key);
		settingsMap.remove(key);
	}

	public static void setLong(String key, long val) {
		UserSettingRecord us = new UserSettingRecord(key, Long.toString(val));
		saveSetting(us);
	}

	public static void setString(String key, String val) {
		UserSettingRecord us = new UserSettingRecord(key, val);
		saveSetting(us);
	}

	public static void setBoolean(String key, boolean val) {
		UserSettingRecord us = new UserSettingRecord(key, val ? "1" : "0");
		saveSetting(us);
	}
}
