/*
 * STAND-IN for the device's touch screen and keys: a small console that starts the app's launcher activity
 * under Robolectric (the host, see Host), with the stand-in server (stubs/server) on 127.0.0.1, prints the texts
 * and controls on screen after each step and takes commands, from the keyboard or a file.
 *
 *   mvn -q test-compile exec:java -Dexec.mainClass=console.Console -Dexec.classpathScope=test [-Dport=8080] [-Dscript=FILE] [-Ddata=FILE]
 *
 * Commands: tap TEXT|#id|@N [N]   type TEXT|HINT|#id|fieldN VALUE   pick TEXT|LABEL|#id ITEM   drag TEXT > TEXT   swipe left|right [TEXT]
 *   rotate cw|ccw   scroll [up]   back   menu   key CODE   wait [SECONDS]   shot FILE.png   show   quit
 * The device's inputs: gps LAT LON [METRES]   push PAYLOAD   activity TYPE [CONFIDENCE]   notifications   tap notification N
 *   notification N LABEL   background   foreground   restart   finger ok|fail   camera   scan TEXT   nfc TEXT   draw [#id]
 *   search QUERY   btpair NAME   swipe TRACK   boot   battery LEVEL on|off   airplane on|off   location on|off
 * The device has Play services (-DplayServices=off leaves them out), a camera, NFC, a fingerprint and a barcode scanner
 * app; -Dqualifiers=Q sets Robolectric's resource qualifiers before the start (notouch: a device driven by keys only).
 */
package console;

import android.content.pm.PackageManager;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

public class Console {

	public static void main(String[] args) throws Exception {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(Session.class);
		r.getFailures().forEach(f -> System.out.println("console stopped: " + f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {

		// read here: Robolectric loads this class again in its sandbox, so statics set by main are not seen
		static String script = System.getProperty("script");

		@Test
		public void run() throws Exception {
			int port = Integer.getInteger("port", 8080);
			String data = System.getProperty("data", "stubs/server/sample-data.xml");
			StubServer server = new StubServer(port, new File(data), new File("target/stub-server")).start();
			System.out.println("stand-in server: " + server.url());
			try {
				device();
				Host.launch();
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
						for (Throwable c = e.getCause(); c != null; c = c.getCause()) System.out.println("!!   caused by " + c);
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
			Boolean input = input(w[0], arg);
			if (input != null) return input;
			switch (w[0]) {
			case "tap":
				// "TEXT N" / "#id N": the N-th of those on screen, unless the whole text is on screen
				if (Host.find(arg) == null && arg.matches(".+ \\d+")
						? Host.tap(arg.substring(0, arg.lastIndexOf(' ')), Integer.parseInt(arg.substring(arg.lastIndexOf(' ') + 1))) : Host.tap(arg)) return true;
				System.out.println("!! nothing on screen is " + arg);
				return false;
			case "type": {
				String[] t = arg.split("\\s+", 2);
				if (Host.type(t[0], t.length > 1 ? t[1] : "")) return true;
				System.out.println("!! no field " + t[0]);
				return false;
			}
			case "pick": {
				// the drop-down's text may have spaces: the shortest start that finds a drop-down names it
				String[] p = arg.split("\\s+");
				for (int i = 1; i < p.length; i++) {
					if (Host.pick(String.join(" ", java.util.Arrays.copyOf(p, i)), String.join(" ", java.util.Arrays.copyOfRange(p, i, p.length)))) return true;
				}
				System.out.println("!! no drop-down in " + arg);
				return false;
			}
			case "drag": {
				String[] d = arg.split("\\s*>\\s*", 2);
				if (d.length == 2 && Host.drag(d[0], d[1])) return true;
				System.out.println("!! drag TEXT > TEXT, both on screen");
				return false;
			}
			case "swipe":
				if (arg.matches("(left|right)(\\s.*)?")) {
					String[] s = arg.split("\\s+", 2);
					if (Host.swipe(s[0].equals("left"), s.length > 1 ? s[1] : null)) return true;
					System.out.println("!! nothing on screen is " + s[1]);
					return false;
				}
				System.out.println("!! swipe left|right [TEXT]");
				return false;
			case "rotate":
				if (Host.rotate(!arg.equals("ccw"))) return true;
				System.out.println("!! no dial on screen");
				return false;
			case "scroll":
				if (Host.scroll(!arg.equals("up"))) return true;
				System.out.println("!! nothing on screen scrolls " + (arg.equals("up") ? "up" : "down"));
				return false;
			case "back":
				Host.key(KeyEvent.KEYCODE_BACK);
				return true;
			case "menu":
				Host.key(KeyEvent.KEYCODE_MENU);
				return true;
			case "key":
				Host.key(Integer.parseInt(arg));
				return true;
			case "wait":
				Host.idle(arg.isEmpty() ? 3 : Double.parseDouble(arg));
				return true;
			case "shot":
				Host.screenshot(arg.isEmpty() ? "screen.png" : arg);
				System.out.println("saved " + (arg.isEmpty() ? "screen.png" : arg));
				return false;
			case "show":
				return true;
			default:
				System.out.println("!! commands: tap TEXT|#id|@N [N], type TEXT|HINT|#id|fieldN VALUE, pick TEXT|LABEL|#id ITEM, drag TEXT > TEXT, swipe left|right [TEXT], "
						+ "rotate cw|ccw, scroll [up], back, menu, key CODE, wait [s], shot FILE, show, quit");
				System.out.println("!! device: gps LAT LON [m], push P, activity TYPE [C], notifications, tap notification N, notification N LABEL, background, foreground,"
						+ " restart, finger ok|fail, camera, scan TEXT, nfc TEXT, draw [#id], search Q, btpair NAME, swipe TRACK, boot, battery L on|off, airplane on|off, location on|off");
				return false;
			}
		}

		/** The phone the console plays: Play services unless -DplayServices=off, camera, NFC, a fingerprint, a scanner app; -Dqualifiers. */
		private static void device() {
			if (!"off".equals(System.getProperty("playServices"))) Host.installPlayServices();
			Host.feature(PackageManager.FEATURE_CAMERA);
			Host.feature(PackageManager.FEATURE_NFC);
			Host.enrollFingerprint();
			Host.installScanner();
			if (System.getProperty("qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		}

		/** A device input command (see the top); null when the line is none. */
		private static Boolean input(String cmd, String arg) throws Exception {
			String[] a = arg.split("\\s+");
			switch (cmd) {
			case "gps":
				Host.gps(Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? Float.parseFloat(a[2]) : 5);
				return true;
			case "push":
				Host.push(arg);
				return true;
			case "activity":
				if (Host.activityRecognised(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 100)) return true;
				System.out.println("!! the app asks for no activity recognition");
				return false;
			case "notifications":
				System.out.print(Host.notifications().isEmpty() ? "(no notifications)\n" : Host.notifications());
				return false;
			case "tap":
				if (!arg.matches("notification \\d+")) return null;
				return input("notification", a[1]);
			case "notification":
				String[] n = arg.split("\\s+", 2);
				if (Host.tapNotification(Integer.parseInt(n[0]), n.length > 1 ? n[1] : null)) return true;
				System.out.println("!! no notification " + arg);
				return false;
			case "background":
				Host.background();
				System.out.println("(the app is in the background)");
				return false;
			case "foreground":
				Host.foreground();
				return true;
			case "restart":
				Host.restart();
				return true;
			case "finger":
				if (Host.finger("ok".equals(arg))) return true;
				System.out.println("!! no fingerprint prompt");
				return false;
			case "camera":
				if (Host.camera() != null) return true;
				System.out.println("!! the app asked for no picture");
				return false;
			case "scan":
				if (Host.scan(arg)) return true;
				System.out.println("!! the app asked for no scan");
				return false;
			case "nfc":
				Host.nfc(arg);
				return true;
			case "draw":
				if (Host.draw(arg.isEmpty() ? null : arg)) return true;
				System.out.println("!! nothing on screen is " + arg);
				return false;
			case "search":
				Host.search(arg);
				return true;
			case "btpair":
				Host.btpair(arg);
				System.out.println("paired " + arg);
				return false;
			case "swipe":
				if (arg.matches("(left|right)(\\s.*)?")) return null;
				Host.cardSwipe(arg);
				return true;
			case "boot":
				Host.boot();
				return true;
			case "battery":
				Host.battery(Integer.parseInt(a[0]), a.length > 1 && "on".equals(a[1]));
				return true;
			case "airplane":
				Host.airplane("on".equals(arg));
				return true;
			case "location":
				Host.location("on".equals(arg));
				return true;
			default:
				return null;
			}
		}

		private static void show() {
			System.out.println("---- " + Host.activity().getClass().getSimpleName() + " ----");
			System.out.print(Host.screen());
			String toast = Host.toast();
			if (toast != null) System.out.println("toast \"" + toast + "\"");
			for (android.content.Intent i : Host.started()) {
				System.out.println("started " + i.getAction() + (i.getDataString() != null ? " " + i.getDataString() : "") + (i.getType() != null ? " " + i.getType() : ""));
			}
		}
	}
}
