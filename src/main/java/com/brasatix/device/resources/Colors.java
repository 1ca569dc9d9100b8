/*
 * Holds a lazily built singleton map from colour keys to ARGB ints, filled by the constructor
 * through define, which puts one colour under several keys. getColor returns the colour for a key,
 * or opaque black for an unknown key. get is a shorter name for getColor. init replaces the
 * instance with a freshly built one, and both static methods are synchronized so that creation
 * happens once at a time.
 */
package com.brasatix.device.resources;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's colour table: screens ask for a colour by its key ("page.title", "joblist.item.text", ...)
 * and get an ARGB int. getInstance() works before init(), because some classes read colours in
 * their static initialisers.
 */
public class Colors {

	/**
	 * Given for a key the table does not hold.
	 */
	public static final int DEFAULT_COLOR = 0xFF000000;

	private static Colors instance;

	/**
	 * Filled only in the constructor and never changed afterwards.
	 */
	private final Map<String, Integer> colors = new HashMap<String, Integer>();

	private Colors() {
		// Text on light list backgrounds
		define(0xFF212121, "formlist.item.text", "formlist.itemname", "jobinfo.item.text", "joblist.item.text",
				"locationlist.item.text", "poiinfo.item.text", "poilist.item.text", "vehiclelist.item.text",
				"inputfield.text", "eula.text", "timesheet.date", "timesheet.summary.text", "urlfield.label",
				"auth.message.text", "auth.label.text", "page.title");
		define(0xFF0D47A1, "jobinfo.item.title", "joblist.item.title", "locationlist.item.title", "poiinfo.item.title",
				"poilist.item.title", "vehiclelist.item.title", "inputfield.label", "page.subtitle");
		define(0xFF616161, "joblist.subitem.text", "locationlist.subitem.text", "poilist.subitem.text",
				"listcontroller.noitem.text", "auth.version.text");
		define(0xFFFFFFFF, "joblist.slidout.text", "locationlist.slidout.text", "poilist.slidout.text",
				"page.header.text", "page.header.date", "media.preview.header.text", "home.item.label",
				"home.item.batch.text", "menubar.item.default", "auth.dialog.label");
		define(0xFF1565C0, "urlfield_selected.label");
		define(0xFFC62828, "warning.text", "home.item.batch.background", "timesheet.extraTime");
		define(0x80000000, "default.shadow");
		// An alpha of 0 makes these shadows fully transparent, while the 0x80 alpha above gives a
		// half-transparent shadow.
		define(0x00000000, "inputfield.label.shadow", "auth.label.shadow");

		// Header gradient, top to bottom
		define(0xFF1976D2, "viewheader.gradient_0");
		define(0xFF0D47A1, "viewheader.gradient_1");

		// Menu bar
		define(0xFFFFC107, "menubar.item.focussed");
		define(0xFFFF9800, "menubar.item.pressed");

		// Home tiles and grids
		define(0xFF1565C0, "home.item.background", "flexgrid.normal");
		define(0xFF002171, "home.selected.item.background", "flexgrid.selected");
		define(0xFF616161, "home.deactive.item.background");
		define(0xFFFFFFFF, "home.deactive.item.label");

		// Messages: unread ones stand out
		define(0xFF000000, "messagelist.item.unread.title", "messagelist.item.unread.text");
		define(0xFF757575, "messagelist.item.read.title", "messagelist.item.read.text");
		define(0xFF1565C0, "messagelist.subitem.unread.text");
		define(0xFF757575, "messagelist.subitem.read.text");

		define(0xFFBBDEFB, "timesheet.summaryheader");
		define(0xFF00FF00, "notification.led");
	}

	/**
	 * A key named twice keeps the last colour given, since put replaces the earlier entry.
	 */
	private void define(int color, String... keys) {
		for (String key : keys) {
			colors.put(key, color);
		}
	}

	public static synchronized Colors getInstance() {
		if (instance == null) {
			instance = new Colors();
		}
		return instance;
	}

	/**
	 * Builds the table afresh; called once the application starts.
	 */
	public static synchronized void init() {
		// Callers still holding the old instance keep it; only later getInstance calls see the new
		// table.
		instance = new Colors();
	}

	public int getColor(String key) {
		Integer color = colors.get(key);
		// Example: getColor("page.title") gives 0xFF212121, while a misspelled key gives
		// DEFAULT_COLOR with no warning.
		return color != null ? color : DEFAULT_COLOR;
	}

	public int get(String key) {
		return getColor(key);
	}
}
