/*
 * Builds one merged key-to-text map and answers lookups from it. The map is filled in layers, each
 * overriding the one before: first the shipped English table, then the current language's table,
 * then every stored PropertyRecord. The finished map is swapped in with a single volatile write,
 * so getString needs no lock and sees either the old map or the new one, never one half built. The
 * constructor, changeLanguage and reload all rebuild the map this way; only the constructor falls
 * back to "en" when no language is stored.
 */
package com.brasatix.device.resources;

import com.brasatix.collections.SortableList;
import com.brasatix.device.AppConfig;
import com.brasatix.device.persistence.PersistenceService;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The app's texts: a key such as "jobs.title" is looked up in the string table of the user's
 * language (user setting device.brew.language, default "en") and the text is returned; a key the
 * table lacks comes back as it is (Application.shouldShowTerms relies on that), a null key as null.
 * The tables ship with the app as key=value files under AppConfig.rawResourcePath
 * ("/res/raw/strings_<language>.properties", UTF-8); English fills keys another language lacks.
 * Texts the server sent as property records (ConfigDownloadTask type 2) take precedence over the
 * shipped ones. getText, translate, get and localize are other names callers use for getString.
 */
public class Localizer {
	public static final String DEFAULT_LANGUAGE = "en";
	private static final Logger2 log = Logger2.getLogger("UIInfo");
	/**
	 * Created lazily by getInstance, so the first lookup pays for reading the tables.
	 */
	private static Localizer instance;

	/**
	 * Replaced as a whole and never changed after it is published. Lookups read it without
	 * locking.
	 */
	private volatile Map<String, String> table = new HashMap<String, String>();
	/**
	 * Guarded by this object's lock. getString never reads it.
	 */
	private String language;

	private Localizer() {
		language = currentLanguage();
		loadTables();
	}

	public static synchronized Localizer getInstance() {
		if (instance == null) {
			instance = new Localizer();
		}
		return instance;
	}

	public String getString(String key) {
		if (key == null) {
			return null;
		}
		String text = table.get(key);
		// A missing key comes back unchanged: getString("jobs.title") gives "jobs.title" when no
		// layer has that key.
		return text != null ? text : key;
	}

	public String getText(String key) {
		return getString(key);
	}

	public String translate(String key) {
		return getString(key);
	}

	public String get(String key) {
		return getString(key);
	}

	public String localize(String key) {
		return getString(key);
	}

	public synchronized String getLanguage() {
		return language;
	}

	/** Switches to another language's table; true when the language changed. */
	public synchronized boolean changeLanguage(String newLanguage) {
		// A blank name or the current language leaves the map as it is. The new language is not
		// stored in the user settings, so a later reload switches back to whatever is stored
		// there.
		if (StringUtils.isBlank(newLanguage) || newLanguage.equals(language)) {
			return false;
		}
		language = newLanguage;
		loadTables();
		return true;
	}

	/**
	 * Reads the tables again, for the language now stored in the user settings (after a login or
	 * sync may have brought new texts or another language).
	 */
	public synchronized void reload() {
		String stored = UserSettings.getString("device.brew.language");
		// A blank stored setting keeps the current language; it does not fall back to "en" here.
		if (!StringUtils.isBlank(stored)) {
			language = stored;
		}
		loadTables();
	}

	private void loadTables() {
		Map<String, String> next = new HashMap<String, String>();
		load(DEFAULT_LANGUAGE, next);
		// Skips reading the English file a second time when English is the current language.
		if (!DEFAULT_LANGUAGE.equals(language)) {
			load(language, next);
		}
		// Runs last, so a server text replaces a shipped text with the same key.
		loadServerTexts(next);
		table = next;
	}

	private static String currentLanguage() {
		String lang = UserSettings.getString("device.brew.language");
		return StringUtils.isBlank(lang) ? DEFAULT_LANGUAGE : lang;
	}

	private static void load(String lang, Map<String, String> into) {
		String path = AppConfig.rawResourcePath + "strings_" + lang + ".properties";
		InputStream in = Localizer.class.getResourceAsStream(path);
		// A missing file for a language only logs a warning; the English entries already in the
		// map stay in use.
		if (in == null) {
			log.warn("Localizer", "No string table " + path);
			return;
		}
		try {
			Properties props = new Properties();
			// Reads through a UTF-8 reader because Properties.load on a raw stream would decode
			// the file as ISO-8859-1.
			props.load(new InputStreamReader(in, "UTF-8"));
			for (String name : props.stringPropertyNames()) {
				into.put(name, props.getProperty(name));
			}
		} catch (IOException e) {
			log.error("Localizer", "Could not read " + path, e);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
				// nothing left to do
			}
		}
	}

	private static void loadServerTexts(Map<String, String> into) {
		try {
			PersistenceService ps = ServiceManager.getInstance().getPersistenceService();
			// Without a running persistence service the server layer is skipped, and only the
			// shipped texts apply until the next reload.
			if (ps == null || !ps.isRunning()) {
				return;
			}
			SortableList rows = ps.queryAll(PropertyRecord.DESCRIPTOR);
			for (int i = 0; i < rows.size(); i++) {
				PropertyRecord row = (PropertyRecord) rows.get(i);
				// Every row is applied, whatever the current language. Rows with a null name or
				// value are skipped.
				if (row.getName() != null && row.getValue() != null) {
					into.put(row.getName(), row.getValue());
				}
			}
		} catch (RuntimeException e) {
			log.warn("Localizer", "Server texts not read", e);
		}
	}
}
