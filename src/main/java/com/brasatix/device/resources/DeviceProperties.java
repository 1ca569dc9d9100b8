/*
 * Keeps a singleton in-memory map of device properties read from the DeviceProperty table, plus
 * the set of keys changed locally. load rebuilds the map from the table and then lays the changed
 * keys' local values on top, so unsaved edits survive a reload. save writes only the changed keys,
 * clears the set and reloads. The typed getters parse the string on every call and fall back to
 * the caller's default.
 */
package com.brasatix.device.resources;

import com.brasatix.collections.SortableList;
import com.brasatix.device.DeviceProperty;
import com.brasatix.device.persistence.PersistenceService;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cache of the device properties the server sends (ConfigDownloadTask type 1, table DeviceProperty).
 * load() reads them (Application does so at start, as SettingsCache did); defaults are given by
 * the callers. Booleans are "1" or "true". setProperty changes a value in the cache and marks it;
 * save() writes the marked values only (so rows the server sent meanwhile are not overwritten) and
 * then reads the table again.
 */
public class DeviceProperties {
	private static final Logger2 log = Logger2.getLogger("Persistence");
	private static DeviceProperties instance;
	/**
	 * Static and guarded by the class lock, unlike the map and set, which are guarded by the
	 * instance lock.
	 */
	private static boolean loaded;

	private final Map<String, String> values = new HashMap<String, String>();
	private final Set<String> changed = new HashSet<String>();

	public static synchronized DeviceProperties getInstance() {
		if (instance == null) {
			instance = new DeviceProperties();
		}
		return instance;
	}

	public static synchronized boolean isLoaded() {
		return loaded;
	}

	public static void setProperty(String key, String value) {
		DeviceProperties props = getInstance();
		// Takes the instance lock, the same one load, save and getString hold, so an edit never
		// lands in the middle of a reload.
		synchronized (props) {
			props.values.put(key, value);
			props.changed.add(key);
		}
	}

	public synchronized void load() {
		PersistenceService ps = ServiceManager.getInstance().getPersistenceService();
		SortableList rows = ps.queryAll(DeviceProperty.schema);
		Map<String, String> fresh = new HashMap<String, String>();
		for (int i = 0; i < rows.size(); i++) {
			DeviceProperty row = (DeviceProperty) rows.get(i);
			// Rows with a null key or value are skipped, so such a property reads as absent and
			// gets the caller's default.
			if (row.getKey2() != null && row.getValue() != null) {
				fresh.put(row.getKey2(), row.getValue());
			}
		}
		for (String key : changed) {
			fresh.put(key, values.get(key));
		}
		values.clear();
		values.putAll(fresh);
		synchronized (DeviceProperties.class) {
			loaded = true;
		}
		log.debug("DeviceProperties", "Loaded " + values.size() + " device properties");
	}

	public synchronized void save() {
		PersistenceService ps = ServiceManager.getInstance().getPersistenceService();
		for (String key : changed) {
			ps.save(new DeviceProperty(key, values.get(key)));
		}
		changed.clear();
		load();
	}

	public synchronized String getString(String key, String defaultValue) {
		String value = values.get(key);
		return value != null ? value : defaultValue;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		// Any other text, such as "yes" or "0", reads as false rather than as the default.
		return "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
	}

	public int getInt(String key, int defaultValue) {
		// The cast truncates: a stored 4294967297 comes back as 1.
		return (int) getLong(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		String value = getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			log.warn("DeviceProperties", "Not a number: " + key + "=" + value);
			return defaultValue;
		}
	}
}
