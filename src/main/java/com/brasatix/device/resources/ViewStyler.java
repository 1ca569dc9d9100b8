/*
 * Maps style keys to a text size in sp and a typeface style, and applies or measures them. The
 * constructor fills the map through define, which stores one shared Style object for every key in
 * its list. Lookups go through styleOf, so an unknown key gets 14sp normal. getInstance builds the
 * map lazily; init replaces it with a fresh one.
 */
package com.brasatix.device.resources;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's text styles: screens style a text view by a key ("page.title", "joblist.item.text", ...),
 * which sets its size and typeface. Colours are set apart, through Colors.
 */
public class ViewStyler {

	/**
	 * Immutable, which lets one instance be shared by many keys. typeface holds a Typeface style
	 * constant, used with Typeface.defaultFromStyle.
	 */
	private static class Style {
		final float sizeSp;
		final int typeface;

		Style(float sizeSp, int typeface) {
			this.sizeSp = sizeSp;
			this.typeface = typeface;
		}
	}

	/**
	 * Used for a key the table does not hold.
	 */
	private static final Style DEFAULT_STYLE = new Style(14, Typeface.NORMAL);

	private static ViewStyler instance;

	private final Map<String, Style> styles = new HashMap<String, Style>();

	private ViewStyler() {
		define(20, Typeface.BOLD, "page.title", "jobaction.header.title", "email.form.header");
		define(18, Typeface.BOLD, "auth.label.text", "auth.dialog.label", "header.label", "timesheet.name", "jobaction.jobname.title");
		define(16, Typeface.BOLD, "page.header.text", "joblist.item.title", "locationlist.item.title", "poilist.item.title",
				"vehiclelist.item.title", "messagelist.item.title", "formlist.itemname", "jobinfo.item.title",
				"poiinfo.item.title", "message.subject", "jobaction.name.title", "jobaction.actionname.title",
				"timesheet.shift", "timesheet.summary.header", "timesheet.history.header", "auth.button.text",
				"form.button.text", "inputfield.label", "urlfield_selected.label");
		define(16, Typeface.NORMAL, "page.subtitle", "auth.dialog.text", "auth.edittext.text", "auth.message.text",
				"inputfield.text", "message.text", "eula.text", "options.list.text",
				"jobinfo.item.text", "poiinfo.item.text", "urlfield.label", "warning.text", "listcontroller.noitem.text",
				"timesheet.desc");
		define(16, Typeface.ITALIC, "joblist.item.title.greyed");
		define(14, Typeface.NORMAL, "joblist.item.text", "locationlist.item.text", "poilist.item.text",
				"vehiclelist.item.text", "messagelist.item.text", "formlist.item.text", "inputfield.label.2",
				"message.sender", "timesheet.date", "timesheet.history", "timesheet.desc2", "summary.list.text",
				"service.details.desc", "jobaction.name.desc", "jobaction.time.title", "media.preview.header.text");
		define(12, Typeface.NORMAL, "joblist.subitem.text", "locationlist.subitem.text", "poilist.subitem.text",
				"page.header.date", "message.date", "auth.version.text", "home.item.batch.text");
		// Home tile labels and menu bar labels share the narrow width of their tile or button.
		define(12, Typeface.NORMAL, "home.item.label", "menubar.item.default");
		define(12, Typeface.BOLD, "menubar.item.active");
		define(14, Typeface.BOLD, "joblist.slidout.text", "locationlist.slidout.text", "poilist.slidout.text");
		// ".nt" styles are for non-touch devices, whose screens are smaller.
		define(14, Typeface.BOLD, "timesheet.name.nt", "timesheet.shift.nt");
		define(12, Typeface.NORMAL, "timesheet.date.nt");
	}

	/**
	 * Each key is put into the map, so a key listed again in a later call would take the later
	 * style.
	 */
	private void define(float sizeSp, int typeface, String... keys) {
		Style style = new Style(sizeSp, typeface);
		for (String key : keys) {
			styles.put(key, style);
		}
	}

	public static synchronized ViewStyler getInstance() {
		if (instance == null) {
			instance = new ViewStyler();
		}
		return instance;
	}

	/**
	 * Builds the table afresh; called once the application starts.
	 */
	public static synchronized void init() {
		instance = new ViewStyler();
	}

	private Style styleOf(String key) {
		Style style = styles.get(key);
		return style != null ? style : DEFAULT_STYLE;
	}

	public void applyStyle(TextView view, String key) {
		Style style = styleOf(key);
		// Sizes are given in SP units, so the text follows the user's font-scale setting.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.sizeSp);
		view.setTypeface(Typeface.defaultFromStyle(style.typeface));
	}

	public void apply(TextView view, String key) {
		applyStyle(view, key);
	}

	/**
	 * Width in pixels that the sample text takes in the style of the key.
	 */
	public float measureText(String sample, String key) {
		// Measures with a fresh Paint, so calls do not share paint state.
		Style style = styleOf(key);
		Paint paint = new Paint();
		// The sp size is converted to pixels with the system display metrics. For example, 20sp at
		// a scaled density of 2 gives a paint size of 40px.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.sizeSp,
				Resources.getSystem().getDisplayMetrics()));
		paint.setTypeface(Typeface.defaultFromStyle(style.typeface));
		return paint.measureText(sample);
	}
}
