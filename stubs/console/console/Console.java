/*
 * STAND-IN for the device's touch screen and keys: a small console that starts the app's launcher activity
 * under Robolectric (the host), with the stand-in server (stubs/server) on 127.0.0.1, prints the texts and
 * controls on screen after each step and takes commands. It drives the app only through Android's own API.
 *
 *   mvn -q test-compile exec:java -Dexec.mainClass=console.Console -Dexec.classpathScope=test [-Dexec.args="--port 8080 --script FILE"]
 *
 * Commands: tap TEXT|#id   type TEXT|#id VALUE   back   menu   key CODE   wait [SECONDS]   shot FILE.png   show   quit
 */
package console;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class Console {

	static int port = 8080;
	static String script;
	static String data = "stubs/server/sample-data.xml";

	public static void main(String[] args) throws Exception {
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--script")) script = args[i + 1];
			else if (args[i].equals("--data")) data = args[i + 1];
		}
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(Session.class);
		r.getFailures().forEach(f -> System.out.println("console stopped: " + f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@LooperMode(LooperMode.Mode.PAUSED)
	public static class Session {

		static Activity activity;

		@Test
		public void run() throws Exception {
			StubServer server = new StubServer(port, new File(data), new File("target/stub-server")).start();
			System.out.println("stand-in server: " + server.url());
			try {
				android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
				Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
				activity = Robolectric.buildActivity(cls, launch).setup().get();
				idle(3);
				show();
				BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in));
				for (String line; (line = prompt(in)) != null;) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) continue;
					if (line.equals("quit")) break;
					try {
						if (command(line)) show();
					} catch (Exception e) {
						System.out.println("!! " + e);
					}
				}
			} finally {
				server.stop();
			}
		}

		private static String prompt(BufferedReader in) throws Exception {
			System.out.print("> ");
			System.out.flush();
			String line = in.readLine();
			if (script != null && line != null) System.out.println(line);
			return line;
		}

		private static boolean command(String line) throws Exception {
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			switch (w[0]) {
			case "tap": {
				View v = find(arg);
				if (v == null) {
					System.out.println("!! nothing on screen is " + arg);
					return false;
				}
				if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int pos = list.getPositionForView(v);
					list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				} else {
					v.performClick();
				}
				idle(1);
				return true;
			}
			case "type": {
				String[] t = arg.split("\\s+", 2);
				View v = find(t[0]);
				if (!(v instanceof EditText)) {
					System.out.println("!! no field " + t[0]);
					return false;
				}
				v.requestFocus();
				((EditText) v).setText(t.length > 1 ? t[1] : "");
				idle(0);
				return true;
			}
			case "back":
				return key(KeyEvent.KEYCODE_BACK);
			case "menu":
				return key(KeyEvent.KEYCODE_MENU);
			case "key":
				return key(Integer.parseInt(arg));
			case "wait":
				idle(arg.isEmpty() ? 3 : Double.parseDouble(arg));
				return true;
			case "shot": {
				View root = top();
				Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bmp));
				try (FileOutputStream out = new FileOutputStream(arg.isEmpty() ? "screen.png" : arg)) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("saved " + (arg.isEmpty() ? "screen.png" : arg));
				return false;
			}
			case "show":
				return true;
			default:
				System.out.println("!! commands: tap TEXT|#id, type TEXT|#id VALUE, back, menu, key CODE, wait [s], shot FILE, show, quit");
				return false;
			}
		}

		private static boolean key(int code) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			} else {
				Activity a = activity();
				a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			idle(1);
			return true;
		}

		/** Lets the main looper run what the app's background threads posted, for the given seconds. */
		static void idle(double seconds) {
			long end = System.currentTimeMillis() + (long) (seconds * 1000);
			do {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			} while (System.currentTimeMillis() < end);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}

		static Activity activity() {
			return activity;
		}

		/** The window on top: a showing dialog, else the foreground activity. */
		static View top() {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && d.getWindow() != null) return d.getWindow().getDecorView();
			return activity().getWindow().getDecorView();
		}

		static View find(String what) {
			return find(top(), what);
		}

		private static View find(View v, String what) {
			if (v.getVisibility() != View.VISIBLE) return null;
			if (what.startsWith("#") ? what.substring(1).equals(idName(v)) : v instanceof TextView && what.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) {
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

		static String idName(View v) {
			if (v.getId() == View.NO_ID) return null;
			try {
				return v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) {
				return String.valueOf(v.getId());
			}
		}

		static void show() {
			Activity a = activity();
			System.out.println("---- " + (a == null ? "no activity" : a.getClass().getSimpleName()) + " ----");
			print(top(), 0);
		}

		private static void print(View v, int depth) {
			if (v.getVisibility() != View.VISIBLE) return;
			String id = idName(v);
			String line = null;
			if (v instanceof TextView) {
				TextView t = (TextView) v;
				String text = String.valueOf(t.getText()).replace('\n', ' ').trim();
				String kind = v instanceof EditText ? "field" : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x]" : "[ ]")
						: v instanceof android.widget.Button ? "button" : "text";
				if (v instanceof EditText && text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
				if (!text.isEmpty() || v instanceof EditText || id != null) line = kind + " \"" + text + "\"";
			} else if (v.hasOnClickListeners() && id != null) {
				line = v.getClass().getSimpleName();
			}
			if (line != null) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < depth && i < 12; i++) b.append(' ');
				System.out.println(b + line + (id != null ? "  #" + id : "") + (v.isEnabled() ? "" : "  (disabled)"));
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1);
			}
		}
	}
}
