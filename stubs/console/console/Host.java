/*
 * STAND-IN for the device that hosts the app (part of stubs/console): under Robolectric it plays the part of
 * Android's system around the app. It starts the launcher activity from the manifest, starts the services the
 * app asks for (Robolectric only records startService), lets the main looper run what background threads post,
 * and finds, taps and types into views on the window on top. It reaches the app only through Android's API.
 */
package console;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.AlarmManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

public final class Host {

	private static Activity activity;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	private Host() {
	}

	/**
	 * Starts the activity the manifest's launcher intent names, as a device's home screen would, on a device
	 * whose user has allowed the permissions the manifest asks for.
	 */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (asked != null) Shadows.shadowOf(app).grantPermissions(asked);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(cls, launch).setup().get();
		idle(2);
		return activity;
	}

	public static Activity activity() {
		return activity;
	}

	/** Runs, for the given seconds, what was posted to the main looper and the services the app started. */
	public static void idle(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			step();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Waits until the check holds (true) or the seconds run out (false). */
	public static boolean until(double seconds, java.util.function.BooleanSupplier check) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			step();
			if (check.getAsBoolean()) return true;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return check.getAsBoolean();
	}

	private static long lastStep;

	/** One turn of the device: services asked for are started, due alarms fire, the main looper's clock keeps pace with real time. */
	private static void step() {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		for (Intent i; (i = app.getNextStartedService()) != null;) {
			startService(i);
		}
		ShadowAlarmManager alarms = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
			boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			if (a.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(a);
		}
		long now = System.currentTimeMillis();
		long delta = lastStep == 0 ? 0 : Math.min(now - lastStep, 1000);
		lastStep = now;
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delta));
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		try {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The window on top: the last shown dialog still showing, else the activity. */
	public static View top() {
		Dialog d = showingDialog();
		return d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	private static Dialog showingDialog() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d.getWindow() != null) return d;
		}
		return null;
	}

	/** A visible view on top whose text is the given text (any case), or whose id name is given as "#name". */
	public static View find(String what) {
		return find(top(), what);
	}

	private static View find(View v, String what) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (what.startsWith("#") ? what.substring(1).equals(idName(v))
				: v instanceof TextView && what.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), what);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Taps the view (a list row through its list); false when nothing on top matches. */
	public static boolean tap(String what) {
		View v = find(what);
		if (v == null) return false;
		View row = v;
		while (row.getParent() instanceof View && !row.hasOnClickListeners() && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		if (row.getParent() instanceof AdapterView && !row.hasOnClickListeners()) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else {
			(row.hasOnClickListeners() ? row : v).performClick();
		}
		idle(0.5);
		return true;
	}

	/** Types into the field found by text, hint, "#id", or "field"/"fieldN" (the first/N-th on top); false when there is none. */
	public static boolean type(String what, String value) {
		View v = what.matches("field\\d*") ? nthField(top(), what.length() > 5 ? Integer.parseInt(what.substring(5)) : 1, new int[1]) : find(what);
		if (!(v instanceof EditText)) v = findHint(top(), what);
		if (!(v instanceof EditText)) return false;
		v.requestFocus();
		((EditText) v).setText(value);
		idle(0.2);
		return true;
	}

	private static View nthField(View v, int n, int[] seen) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof EditText && ++seen[0] == n) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = nthField(g.getChildAt(i), n, seen);
				if (f != null) return f;
			}
		}
		return null;
	}

	private static View findHint(View v, String hint) {
		if (v instanceof EditText && ((EditText) v).getHint() != null && hint.equalsIgnoreCase(((EditText) v).getHint().toString().trim())) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = findHint(g.getChildAt(i), hint);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Presses a key on the window on top. */
	public static void key(int code) {
		Dialog d = showingDialog();
		if (d != null) {
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		idle(0.5);
	}

	/** Draws the window on top into a PNG file (needs Robolectric's native graphics). */
	public static void screenshot(String file) throws IOException {
		View root = top();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts and controls on top, one a line. */
	public static String screen() {
		StringBuilder b = new StringBuilder();
		print(top(), 0, b);
		return b.toString();
	}

	static String idName(View v) {
		if (v.getId() == View.NO_ID) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return String.valueOf(v.getId());
		}
	}

	private static void print(View v, int depth, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = idName(v);
		String line = null;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = String.valueOf(t.getText()).replace('\n', ' ').trim();
			String kind = v instanceof EditText ? "field" : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x]" : "[ ]")
					: v instanceof android.widget.Button ? "button" : "text";
			if (v instanceof EditText && text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
			if (!text.isEmpty() || v instanceof EditText) line = kind + " \"" + text + "\"";
		} else if (v.hasOnClickListeners()) {
			line = v.getClass().getSimpleName();
		}
		if (line != null) {
			for (int i = 0; i < depth && i < 12; i++) out.append(' ');
			out.append(line).append(id != null ? "  #" + id : "").append(v.isEnabled() ? "" : "  (disabled)").append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1, out);
		}
	}
}
