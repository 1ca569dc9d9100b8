/*
 * STAND-IN for the device that hosts the app (part of stubs/console): under Robolectric it plays the part of
 * Android's system around the app. It starts the launcher activity from the manifest, starts the services the
 * app asks for (Robolectric only records startService), lets the main looper run what background threads post,
 * finds, taps and types into views on the window on top (and the markers of its maps, which the Play services
 * stand-in keeps), chooses drop-down items, moves a finger across it (drag, swipe, dial, scroll) and tells the
 * toasts and the other apps' activities the app started. It reaches the app only through Android's API.
 * It also gives what a phone's hardware, user and other apps give: GPS fixes, push messages, activity recognition,
 * the notification shade, leaving and returning to the app, the fingerprint prompt, the camera and barcode scanner
 * apps, NFC tags, finger strokes, the search box, a paired Bluetooth card reader and system broadcasts.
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

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

public final class Host {

	private static Activity activity;
	private static ActivityController<? extends Activity> controller;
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
		ended = false;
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
		controller = Robolectric.buildActivity(cls, launch).setup();
		activity = controller.get();
		front(true);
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
	private static volatile boolean ended;

	/** The app's process has ended (a test refused its System.exit and goes on): from now on nothing of it runs. */
	public static void processEnded() {
		ended = true;
	}

	/** One turn of the device: services asked for are started, due alarms fire, the main looper's clock keeps pace with real time. */
	private static void step() {
		if (ended) return;
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		for (Intent i; (i = app.getNextStartedService()) != null;) {
			startService(i);
		}
		startOwnActivity(app);
		receiver();
		ShadowAlarmManager alarms = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
			boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			// Every due alarm fires exactly at the first step after its time, whereas Android may
			// defer and batch inexact alarms.
			if (a.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(a);
		}
		long now = System.currentTimeMillis();
		// The main looper's clock moves at most one second a step, so steps 3 s apart advance it
		// only 1 s. It then falls behind real time, unlike a device's clock.
		long delta = lastStep == 0 ? 0 : Math.min(now - lastStep, 1000);
		lastStep = now;
		// Frames come only as this step's time passes, as a display's do, and the frame its work asked for ends it
		// (Robolectric's default draws the next frame at once and moves the clock on, so an animation that never
		// ends, such as a hidden list's smooth scroll, would keep the main looper busy for good).
		ShadowChoreographer.setPaused(true);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delta));
		if (ShadowChoreographer.getNextVsyncTime() != 0) {
			long frame = ShadowChoreographer.getNextVsyncTime() - SystemClock.uptimeMillis();
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, frame)));
		}
		ShadowChoreographer.setPaused(false);
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		try {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				// One instance of each service class is created here and kept for the whole run.
				// Later starts reuse it without onCreate, even after it stopped itself, whereas
				// Android creates a new instance for a start after a service has stopped.
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
			// Every start gets flags 0 and start id 1, whereas Android gives each start request a
			// new id.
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

	/** A visible view on top whose text is the given text (any case), whose id name is given as "#name", or the N-th control with neither ("@N"). */
	public static View find(String what) {
		return find(what, 1);
	}

	/** The n-th (from 1) such view on top, in the order the screen lists them. */
	public static View find(String what, int n) {
		return find(top(), what, new int[] { what.matches("@\\d+") ? Integer.parseInt(what.substring(1)) : n });
	}

	private static View find(View v, String what, int[] left) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if ((what.matches("@\\d+") ? nameless(v) : what.startsWith("#") ? what.substring(1).equals(idName(v))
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

	/** Taps a map's marker with the title, else the view (a list row through its list, a check box itself); false when nothing on top matches; refused when the view is disabled. */
	public static boolean tap(String what) {
		return tap(what, 1);
	}

	/** Taps the n-th of the views matching (e.g. the second "#checkbox"). */
	public static boolean tap(String what, int n) {
		if (tapMarker(top(), what)) return true;
		View v = find(what, n);
		if (v == null) return false;
		View row = v;
		while (row.getParent() instanceof View && !row.hasOnClickListeners() && !(row instanceof CompoundButton && row.isClickable()) && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		// Taps call performClick or performItemClick with no touch events, so touch listeners and
		// pressed state see nothing. A disabled view throws here, whereas a finger on a device
		// just has no effect.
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

	/** Each map view's map, once handed over. */
	private static final Map<MapView, GoogleMap> maps = new java.util.WeakHashMap<>();

	/**
	 * The map a map view shows (the Play services stand-in hands it over on the main thread, asked once a view); null
	 * for other views and while the view is not created.
	 */
	private static GoogleMap map(View v) {
		if (!(v instanceof MapView) || maps.containsKey(v)) return maps.get(v);
		((MapView) v).getMapAsync(m -> maps.put((MapView) v, m));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return maps.get(v);
	}

	/** Taps the marker with the title (any case) on a map on top, as a finger on the map does; false when there is none. */
	private static boolean tapMarker(View v, String title) {
		if (v.getVisibility() != View.VISIBLE) return false;
		GoogleMap map = map(v);
		for (Marker m : map != null ? map.getMarkers() : Collections.<Marker>emptyList()) {
			if (!title.equalsIgnoreCase(m.getTitle())) continue;
			map.clickMarker(m);
			idle(0.5);
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (tapMarker(((ViewGroup) v).getChildAt(i), title)) return true;
		}
		return false;
	}

	/** Types into the field found by text, hint, "#id", or "field"/"fieldN" (the first/N-th on top); false when there is none. */
	public static boolean type(String what, String value) {
		View v = what.matches("field\\d*") ? nthField(top(), what.length() > 5 ? Integer.parseInt(what.substring(5)) : 1, new int[1]) : find(what);
		if (!(v instanceof EditText)) v = findHint(top(), what);
		if (!(v instanceof EditText)) return false;
		if (!v.isEnabled()) throw new IllegalStateException(what + " is disabled");
		// setText puts the whole value in at once with no key events, so watchers see one change
		// rather than one per key a typing user would give.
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
			// Down and up come straight after each other with no repeat, so a long press of a key
			// is never seen.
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
			// The events carry times 20 ms apart but are dispatched at once, with nothing run on
			// the main looper between them, unlike a real finger's.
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
		// The view jumps by dy with no touch events or fling, unlike a finger's scroll.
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
		print(top(), 0, b, new int[1]);
		return b.toString();
	}

	/** A control the screen lists with neither text nor id (a button, check box, image button or view that takes taps): "@N" names the N-th on top. */
	private static boolean nameless(View v) {
		return v.getId() == View.NO_ID && (v instanceof TextView ? v instanceof android.widget.Button && text(v).isEmpty()
				: v.hasOnClickListeners() || v instanceof android.widget.ImageButton);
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

	private static void print(View v, int depth, StringBuilder out, int[] nameless) {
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
			out.append(line).append(id != null ? "  #" + id : nameless(v) ? "  @" + ++nameless[0] : "").append(v.isEnabled() ? "" : "  (disabled)").append('\n');
		}
		GoogleMap map = map(v);
		for (Marker m : map != null ? map.getMarkers() : Collections.<Marker>emptyList()) {
			for (int i = 0; i <= depth && i < 12; i++) out.append(' ');
			out.append("marker \"").append(m.getTitle()).append("\"\n");
		}
		if (v instanceof ViewGroup && !(v instanceof Spinner)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1, out, nameless);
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

	// ---- what the phone's hardware, user and other apps give ----

	/** Whether the app's activity is shown (the running, front task) or the user has left it. */
	private static boolean shown;
	/** The position the GPS receiver reports, again each second as a receiver does; null before the first fix. */
	private static Location fix;
	private static long lastFix;

	/** The device reports the app's activity as the top of the running, front task while it is shown, and the home screen's while it is not. */
	private static void front(boolean show) {
		shown = show;
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = show ? activity.getComponentName() : new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
	}

	/** The user leaves the app (home key): its activity is paused and stopped. */
	public static void background() {
		if (!shown) return;
		controller.pause().stop();
		front(false);
		idle(0.5);
	}

	/** The user returns to the app (recent apps): its activity restarts and resumes. */
	public static void foreground() {
		if (shown) return;
		controller.restart().resume();
		front(true);
		idle(0.5);
	}

	/** The user closes the app's activity and opens the app again from the launcher. */
	public static Activity restart() throws Exception {
		if (!activity.isDestroyed()) {
			if (shown) controller.pause().stop();
			controller.destroy();
		}
		return launch();
	}

	/** An activity of the app that the app started (a notification's receiver, a boot alarm, a push) comes to the front as Android starts it. */
	private static void startOwnActivity(ShadowApplication app) {
		Intent i = app.peekNextStartedActivity();
		if (i == null || i.getComponent() == null || !RuntimeEnvironment.getApplication().getPackageName().equals(i.getComponent().getPackageName())) return;
		open(app.getNextStartedActivity());
	}

	/** Starts the app's activity with the intent: a running one (launch mode singleTask) gets it as a new intent and comes to the front. */
	@SuppressWarnings("unchecked")
	private static void open(Intent intent) {
		// Any running activity of the intent's class gets the intent as a new one, whatever launch
		// mode the manifest gives it; Android creates a new instance for a standard one.
		if (activity != null && !activity.isDestroyed() && activity.getClass().getName().equals(intent.getComponent().getClassName())) {
			if (shown) controller.pause();
			controller.newIntent(intent);
			if (shown) controller.resume();
			else foreground();
			return;
		}
		try {
			controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		activity = controller.get();
		front(true);
	}

	/** The GPS receiver gets a fix (accuracy in metres) and hands it to the app now and each second after, as a receiver does while it keeps its position. */
	public static void gps(double lat, double lon, float accuracy) {
		fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		lastFix = 0;
		receiver();
	}

	private static void receiver() {
		// The fix is re-sent only while a step runs (idle, until, a tap); between steps no
		// location arrives, whereas a receiver keeps reporting each second.
		if (fix == null || System.currentTimeMillis() - lastFix < 1000) return;
		lastFix = System.currentTimeMillis();
		Location l = new Location(fix);
		l.setTime(lastFix);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
	}

	/** Turns the device's location setting on or off, as its quick setting does; the secure setting's observers hear of it. */
	public static void location(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		// Only the GPS provider is enabled in LocationManager, while the secure setting also names
		// the network provider, so the two disagree about it.
		Shadows.shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, on ? LocationManager.GPS_PROVIDER + "," + LocationManager.NETWORK_PROVIDER : "");
		app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), null);
		idle(0.5);
	}

	/** Installs the Play services app, which maps, fused location, push and activity recognition need on a phone. */
	public static void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		// The package carries no version code or signature, unlike the real Play services package.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	/** A push message (Firebase) with the payload reaches the service the manifest names for it. */
	public static void push(String payload) {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		ResolveInfo to = app.getPackageManager().resolveService(push, 0);
		app.startService(push.setClassName(app, to.serviceInfo.name).putExtra("payload", payload));
		idle(0.5);
	}

	/** Activity recognition's answer (type as DetectedActivity names it, e.g. IN_VEHICLE, WALKING), handed to the app's requests; false when none. */
	public static boolean activityRecognised(String type, int confidence) throws ReflectiveOperationException {
		int t = DetectedActivity.class.getField(type.toUpperCase()).getInt(null);
		ActivityRecognitionResult r = new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(t, confidence)), System.currentTimeMillis());
		boolean delivered = new ActivityRecognitionClient(RuntimeEnvironment.getApplication()).deliver(r) > 0;
		idle(0.5);
		return delivered;
	}

	/** The notifications in the shade, one a line: id, title, text and the actions' labels. */
	public static String notifications() {
		StringBuilder b = new StringBuilder();
		for (StatusBarNotification s : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
			android.app.Notification n = s.getNotification();
			b.append(s.getId()).append(": ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append(" - ")
					.append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
			if (n.actions != null) {
				for (android.app.Notification.Action a : n.actions) b.append("  [").append(a.title).append(']');
			}
			b.append('\n');
		}
		return b.toString();
	}

	/** The notification with the id in the shade, or null. */
	public static android.app.Notification notification(int id) {
		for (StatusBarNotification s : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
			if (s.getId() == id) return s.getNotification();
		}
		return null;
	}

	/** Taps the notification (label null) or its action with the label (any case); false when there is none. An auto-cancel notification leaves the shade. */
	public static boolean tapNotification(int id, String label) throws PendingIntent.CanceledException {
		android.app.Notification n = notification(id);
		if (n == null) return false;
		PendingIntent p = label == null ? n.contentIntent : null;
		if (label != null && n.actions != null) {
			for (android.app.Notification.Action a : n.actions) {
				if (label.equalsIgnoreCase(String.valueOf(a.title))) p = a.actionIntent;
			}
		}
		if (p == null) return false;
		if ((n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(id);
		p.send();
		idle(1);
		return true;
	}

	/** The device has a fingerprint enrolled (the app offers fingerprint sign-in). */
	public static void enrollFingerprint() {
		((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
	}

	/** The finger on the reader while the fingerprint prompt shows: a match, or one that is not; false when no prompt shows. */
	public static boolean finger(boolean ok) {
		if (ShadowBiometricPrompt.getCurrentPrompt() == null) return false;
		if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		else ShadowBiometricPrompt.failCurrentSessionOnce();
		idle(1);
		return true;
	}

	/** The device has the hardware (a PackageManager feature, e.g. android.hardware.camera, android.hardware.nfc). */
	public static void feature(String name) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, true);
		if (PackageManager.FEATURE_NFC.equals(name)) Shadows.shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
	}

	/** The intent the app last started for a result with the action, taken from the ones started; null when there is none. */
	private static ShadowActivity.IntentForResult askedFor(String action) {
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		return asked != null && action.equals(asked.intent.getAction()) ? asked : null;
	}

	/**
	 * The camera app answers the app's capture intent: it writes a picture where the intent asks (through the app's
	 * FileProvider, res/xml/file_paths.xml) and returns OK. Gives the picture's file, or null when no capture was asked for.
	 */
	public static File camera() throws IOException {
		ShadowActivity.IntentForResult asked = askedFor(MediaStore.ACTION_IMAGE_CAPTURE);
		if (asked == null) return null;
		Uri uri = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File root = "external_files".equals(uri.getPathSegments().get(0)) ? activity.getExternalFilesDir(null) : activity.getFilesDir();
		File photo = new File(root, uri.getLastPathSegment());
		try (FileOutputStream o = new FileOutputStream(photo)) {
			// The picture is a 64 by 48 black JPEG whatever the intent asks, and the result intent
			// is empty.
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", o);
		}
		Shadows.shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
		idle(1);
		return photo;
	}

	/** Installs a barcode scanner app (ZXing's scan intent). */
	public static void installScanner() {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
	}

	/** The scanner app answers the app's scan intent with the code; false when no scan was asked for. */
	public static boolean scan(String code) {
		ShadowActivity.IntentForResult asked = askedFor("com.google.zxing.client.android.SCAN");
		if (asked == null) return false;
		// The format is always CODE_128 whatever the code, whereas a real scanner reports the
		// format it read.
		Shadows.shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		idle(0.5);
		return true;
	}

	/** An NFC tag carrying the text (an NDEF text record) comes into reach of the reader; the app reads it in reader mode. */
	public static void nfc(String text) throws ReflectiveOperationException {
		Bundle ndef = new Bundle();
		ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("en", text)));
		ndef.putInt("ndefmaxlength", 256);
		ndef.putInt("ndefcardstate", 1);
		ndef.putInt("ndeftype", 2);
		Tag tag = null;
		for (java.lang.reflect.Method m : Tag.class.getMethods()) {
			if (!m.getName().equals("createMockTag")) continue;
			Object[] args = { new byte[] { 1, 2, 3, 4 }, new int[] { 6 }, new Bundle[] { ndef }, 0L };
			tag = (Tag) m.invoke(null, java.util.Arrays.copyOf(args, m.getParameterCount()));
		}
		Shadows.shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
		idle(0.5);
	}

	/** A finger stroke across the middle of the view (by "#id"; null: the window on top), given to the window as touches; false when there is no such view. */
	public static boolean draw(String what) {
		View v = what == null ? top() : find(what);
		if (v == null) return false;
		View root = top();
		int[] at = new int[2], rootAt = new int[2];
		v.getLocationInWindow(at);
		root.getLocationInWindow(rootAt);
		float x = at[0] - rootAt[0] + v.getWidth() / 4f, y = at[1] - rootAt[1] + v.getHeight() / 2f, dx = v.getWidth() / 10f, dy = v.getHeight() / 20f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 5 * dx, y + 5 * dy, 0));
		idle(0.5);
		return true;
	}

	/** The system search box hands the query to the app's searchable activity, a running one as a new intent. */
	public static void search(String query) {
		search(new Intent().putExtra(SearchManager.QUERY, query));
	}

	/** The search box's intent (a query, or a suggestion's data) reaches the app's searchable activity, named as the search dialog names it. */
	public static void search(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo to = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0);
		open(intent.setAction(Intent.ACTION_SEARCH).setComponent(new ComponentName(app, to.activityInfo.name)));
		idle(1);
	}

	/** The device's Bluetooth is on and paired with a device of the name. */
	public static void btpair(String name) {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		Shadows.shadowOf(d).setName(name);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		// Every call pairs a device at the same fixed address and replaces the bonded set with it,
		// so only one device is ever paired.
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(d));
	}

	/** A card swiped through the paired reader: the reader sends the track (and a line end) over its serial link. */
	public static void cardSwipe(String track) throws IOException {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		// Robolectric's Bluetooth has one serial socket, the one the app opened to the reader
		android.bluetooth.BluetoothSocket link = d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		Shadows.shadowOf(link).getInputStreamFeeder().write((track + "\n").getBytes(StandardCharsets.US_ASCII));
		idle(1);
	}

	/**
	 * The device is switched off and on again: the shutdown broadcast, the app's screen closed, then the boot
	 * broadcast to the receivers that ask for it. (The app's process, and so its static state, lives on.)
	 */
	public static void boot() {
		Application app = RuntimeEnvironment.getApplication();
		if (activity != null && !activity.isDestroyed()) {
			app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
			if (shown) controller.pause().stop();
			controller.destroy();
			front(false);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		idle(0.5);
	}

	/** The battery's level (percent) and whether it charges, as the sticky battery broadcast. */
	public static void battery(int level, boolean charging) {
		// Only level, scale and status are set. Extras a real battery broadcast carries, such as
		// EXTRA_PLUGGED, are absent, so charging here shows as no plug.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
		idle(0.5);
	}

	/** Airplane mode turned on or off: the setting and its broadcast. */
	public static void airplane(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
		idle(0.5);
	}
}
