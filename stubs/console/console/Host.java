/*
 * STAND-IN for the device that hosts the app (part of stubs/console): under Robolectric it plays the part of
 * Android's system around the app. It starts the launcher activity from the manifest, starts the services the
 * app asks for (Robolectric only records startService), lets the main looper run what background threads post,
 * finds, taps and types into views on the window on top, chooses drop-down items, moves a finger across it (drag,
 * swipe, dial, scroll) and tells the toasts and the other apps' activities the app started. It reaches the app only
 * through Android's API.
 */
package console;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.app.AlarmManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Host {

	private static Activity activity;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static int toastsSeen;
	private static final java.util.List<Intent> started = new ArrayList<>();
	private static Instrumentation monitored;

	/** Sees each activity the app starts, as Android's instrumentation would, and keeps those of other apps. */
	private static final Instrumentation.ActivityMonitor outside = new Instrumentation.ActivityMonitor() {
		@Override
		public Instrumentation.ActivityResult onStartActivity(Intent intent) {
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				started.add(intent);
			}
			return null;
		}
	};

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
		if (monitored != InstrumentationRegistry.getInstrumentation()) {
			monitored = InstrumentationRegistry.getInstrumentation();
			monitored.addMonitor(outside);
		}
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
		return find(what, 1);
	}

	/** The n-th (from 1) such view on top, in the order the screen lists them. */
	public static View find(String what, int n) {
		return find(top(), what, new int[] { n });
	}

	private static View find(View v, String what, int[] left) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if ((what.startsWith("#") ? what.substring(1).equals(idName(v))
				: v instanceof TextView && what.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) && --left[0] == 0) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), what, left);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Taps the view (a list row through its list); false when nothing on top matches; refused when the view is disabled. */
	public static boolean tap(String what) {
		return tap(what, 1);
	}

	/** Taps the n-th of the views matching (e.g. the second "#checkbox"). */
	public static boolean tap(String what, int n) {
		View v = find(what, n);
		if (v == null) return false;
		View row = v;
		while (row.getParent() instanceof View && !row.hasOnClickListeners() && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		if (!(row.hasOnClickListeners() || row.getParent() instanceof AdapterView ? row : v).isEnabled()) throw new IllegalStateException(what + " is disabled");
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
		if (!v.isEnabled()) throw new IllegalStateException(what + " is disabled");
		v.requestFocus();
		((EditText) v).setText(value);
		// as long as a finger takes to type: what the app checks a moment after an edit (e.g. TripDistanceInput, 300 ms) is done
		idle(0.5);
		return true;
	}

	/**
	 * Chooses an item (by its text, any case) of the drop-down found by "#id", by the text it shows or by the label
	 * before it, as a finger on its list would; false when no drop-down on top matches.
	 */
	public static boolean pick(String what, String item) {
		View v = find(what);
		View in = v;
		while (in != null && !(in instanceof Spinner)) in = in.getParent() instanceof View ? (View) in.getParent() : null;
		if (in == null && v != null) in = spinnerAfter(top(), v, new boolean[1]);
		if (in == null) return false;
		Spinner s = (Spinner) in;
		if (!s.isEnabled()) throw new IllegalStateException(what + " is disabled");
		java.util.List<String> items = new ArrayList<>();
		for (int i = 0; i < s.getCount(); i++) {
			items.add(text(s.getAdapter().getDropDownView(i, null, s)));
			if (item.equalsIgnoreCase(items.get(i))) {
				// as the drop-down's list sets it (Robolectric's setSelection(int) tells the listener at once, with no view)
				s.setSelection(i, false);
				idle(0.5);
				return true;
			}
		}
		throw new IllegalArgumentException(what + " has no item " + item + ", only " + items);
	}

	/** The first drop-down on screen after the view mark. */
	private static Spinner spinnerAfter(View v, View mark, boolean[] passed) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (passed[0] && v instanceof Spinner) return (Spinner) v;
		passed[0] |= v == mark;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Spinner f = spinnerAfter(((ViewGroup) v).getChildAt(i), mark, passed);
			if (f != null) return f;
		}
		return null;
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

	/** A finger on the window on top at (x, y) in its coordinates: down, move or up of the touch that went down at downTime. */
	private static void touch(int action, long downTime, long at, float x, float y) {
		MotionEvent e = MotionEvent.obtain(downTime, at, action, x, y, 0);
		Dialog d = showingDialog();
		if (d != null) d.dispatchTouchEvent(e);
		else activity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A quick stroke of the finger through the points x0, y0, x1, y1, ... (window coordinates), 20 ms apart. */
	private static void stroke(float... xy) {
		long t = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			touch(i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, t, t + i * 20, xy[2 * i], xy[2 * i + 1]);
		}
		idle(0.5);
	}

	/** The view's centre in the coordinates of its window. */
	private static float[] centre(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new float[] { at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f };
	}

	/** Swipes a finger across the window to the left or right, at the height of the view found by what (the middle when null). */
	public static boolean swipe(boolean left, String what) {
		View v = what == null ? top() : find(what);
		if (v == null) return false;
		float y = centre(v)[1], w = top().getWidth();
		float from = left ? w * 0.9f : w * 0.1f, to = left ? w * 0.2f : w * 0.8f;
		stroke(from, y, (from + to) / 2, y, to, y, to, y);
		return true;
	}

	/** Holds a finger on the view found by from (a long press), moves it onto the view found by to and lets go. */
	public static boolean drag(String from, String to) {
		View a = find(from), b = find(to);
		if (a == null || b == null) return false;
		float[] p = centre(a), q = centre(b);
		// a little past the target's centre, so the dragged view's edge crosses the target's
		q[0] += Math.signum(q[0] - p[0]) * a.getWidth() / 8f;
		q[1] += Math.signum(q[1] - p[1]) * a.getHeight() / 8f;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, down, p[0], p[1]);
		idle(ViewConfiguration.getLongPressTimeout() / 1000.0 + 0.3);
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, down, SystemClock.uptimeMillis(), p[0] + (q[0] - p[0]) * i / 10, p[1] + (q[1] - p[1]) * i / 10);
			idle(0.1);
		}
		touch(MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), q[0], q[1]);
		idle(1);
		return true;
	}

	/**
	 * Turns the dial on top (the largest view on top that is neither a group, a text nor an image) a step clockwise
	 * or counter-clockwise: a finger along the part of the drawn disc that shows, round the disc's centre.
	 */
	public static boolean rotate(boolean clockwise) {
		View dial = dial(top(), null);
		if (dial == null) return false;
		Bitmap bmp = render(dial);
		int left = bmp.getWidth(), right = -1, bottom = -1;
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				if (Color.alpha(bmp.getPixel(x, y)) < 128) continue;
				left = Math.min(left, x);
				right = Math.max(right, x);
				bottom = y;
			}
		}
		if (right < 0) return false;
		int[] at = new int[2];
		dial.getLocationInWindow(at);
		float r = (right - left) / 2f, cx = at[0] + left + r, cy = at[1] + bottom - r;
		// 135 degrees round the lowest part of the disc, where it shows below the action
		float[] xy = new float[2 * 28];
		for (int i = 0; i < 28; i++) {
			double a = Math.toRadians(clockwise ? 112.5 + i * 5 : 247.5 - i * 5);
			xy[2 * i] = cx + (float) (r * 0.7 * Math.sin(a));
			xy[2 * i + 1] = cy - (float) (r * 0.7 * Math.cos(a));
		}
		stroke(xy);
		return true;
	}

	private static View dial(View v, View best) {
		if (v.getVisibility() != View.VISIBLE) return best;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) best = dial(((ViewGroup) v).getChildAt(i), best);
		} else if (!(v instanceof TextView) && !(v instanceof ImageView)
				&& (best == null || v.getWidth() * v.getHeight() > best.getWidth() * best.getHeight())) {
			best = v;
		}
		return best;
	}

	/** Scrolls the largest view on top that can scroll that way by most of its height (rows below or above the screen). */
	public static boolean scroll(boolean down) {
		View v = scrollable(top(), down ? 1 : -1, null);
		if (v == null) return false;
		int dy = (down ? 1 : -1) * v.getHeight() * 4 / 5;
		if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(dy);
		else v.scrollBy(0, dy);
		idle(0.5);
		return true;
	}

	private static View scrollable(View v, int direction, View best) {
		if (v.getVisibility() != View.VISIBLE) return best;
		if (v.canScrollVertically(direction) && (best == null || v.getWidth() * v.getHeight() > best.getWidth() * best.getHeight())) best = v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) best = scrollable(((ViewGroup) v).getChildAt(i), direction, best);
		return best;
	}

	/** The text of the last toast the app showed, or null when none came since the last call. */
	public static String toast() {
		if (ShadowToast.shownToastCount() == toastsSeen) return null;
		toastsSeen = ShadowToast.shownToastCount();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The intents the app started for other apps (dial, map, web page...) since the last call, in order. */
	public static java.util.List<Intent> started() {
		java.util.List<Intent> out = new ArrayList<>(started);
		started.clear();
		return out;
	}

	/** Draws the view as the screen shows it (needs Robolectric's native graphics). */
	private static Bitmap render(View v) {
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		return bmp;
	}

	/** Draws the window on top into a PNG file (needs Robolectric's native graphics). */
	public static void screenshot(String file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			render(top()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts and controls on top, one a line. */
	public static String screen() {
		StringBuilder b = new StringBuilder();
		print(top(), 0, b);
		return b.toString();
	}

	/** The id's resource name, or its number when the app set a number that is no resource (no package byte). */
	static String idName(View v) {
		if (v.getId() == View.NO_ID) return null;
		if (v.getId() >>> 24 == 0) return String.valueOf(v.getId());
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
		if (v instanceof Spinner) {
			line = "spinner \"" + text(((Spinner) v).getSelectedView()) + "\"";
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = String.valueOf(t.getText()).replace('\n', ' ').trim();
			String kind = v instanceof EditText ? "field" : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x]" : "[ ]")
					: v instanceof android.widget.Button ? "button" : "text";
			if (v instanceof EditText && text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
			if (!text.isEmpty() || v instanceof EditText || v instanceof android.widget.Button) line = kind + " \"" + text + "\"";
		} else if (v.hasOnClickListeners() || v instanceof android.widget.ImageButton) {
			line = v.getClass().getSimpleName();
		}
		if (line != null) {
			for (int i = 0; i < depth && i < 12; i++) out.append(' ');
			out.append(line).append(id != null ? "  #" + id : "").append(v.isEnabled() ? "" : "  (disabled)").append('\n');
		}
		if (v instanceof ViewGroup && !(v instanceof Spinner)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1, out);
		}
	}

	/** The first text shown in the view or inside it ("" when none). */
	private static String text(View v) {
		if (v instanceof TextView) return String.valueOf(((TextView) v).getText()).trim();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			if (!t.isEmpty()) return t;
		}
		return "";
	}
}
