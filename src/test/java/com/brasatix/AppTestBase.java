/*
 * Base for end-to-end tests: each test gets a private copy of the sample server data, a StubServer
 * reading it, and helpers that drive the app's screens through Host. Before each test, System.exit
 * from app code is refused and recorded in exitStatus; after each test the server stops. Tests
 * edit the data copy with serverSetting, serverDeviceProperty and serverRecords, and check what
 * the app sent with sent and lastSent, which read the server's submissions log.
 */
package com.brasatix;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import console.Host;
import stubserver.StubServer;

/**
 * A job's test: the stand-in server on 127.0.0.1 with the sample data, and the app started from the manifest's
 * launcher intent under Robolectric, driven through its screens. The app keeps static state, so a test class
 * that starts it holds one such test (surefire runs each class in its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected StubServer server;
	protected File data;

	/** What the app passed to System.exit, if it called it (the call is refused so the test goes on). */
	protected static volatile Integer exitStatus;

	/**
	 * Refuses the app's System.exit for the rest of this JVM (one test class): its threads outlive the test, and a
	 * late call would end the JVM before surefire has the result. Surefire's own exit passes.
	 */
	@Before
	public void trapExit() {
		// Reset for each test, so a value left from an earlier test in the same JVM is not taken
		// for a new exit.
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			// The empty check lets every other permission through, so exit is the only thing ever
			// refused.
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					// A frame from app code, other than this class and its nested classes, marks
					// the call as the app's; exit calls without such a frame go through.
					if (e.getClassName().startsWith("com.brasatix.") && !e.getClassName().startsWith(AppTestBase.class.getName())) {
						// Recorded before the throw so that an await on exitStatus != null can see
						// it.
						exitStatus = status;
						Host.processEnded();
						throw new SecurityException("the app called System.exit(" + status + ")");
					}
				}
			}
		});
	}

	@Before
	public void startServer() throws Exception {
		data = tmp.newFile("data.xml");
		// Copied so that edits made by a test never touch the shared sample file.
		Files.copy(new File("stubs/server/sample-data.xml").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		server = new StubServer(0, data, tmp.newFolder("out")).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Sets settings ({@code <P N V/>}, sent on activation, login and sync) in the test's copy of the stand-in server's
	 * data: name, value, name, value... A setting already there gets the new value; the server re-reads the file.
	 */
	protected void serverSetting(String... nameValues) throws IOException {
		String xml = readData();
		// Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < nameValues.length; i += 2) xml = put(xml, "P", nameValues[i], nameValues[i + 1]);
		writeData(xml);
	}

	/** Sets a device property ({@code <DPROP N V/>}, sent on the property download) as {@link #serverSetting} does a setting. */
	protected void serverDeviceProperty(String name, String value) throws IOException {
		writeData(put(readData(), "DPROP", name, value));
	}

	/** Adds records (e.g. a form) to the stand-in server's data, as the office would enter them. */
	protected void serverRecords(String xml) throws IOException {
		// Inserted just before the closing stub tag, so the records sit inside the root element.
		writeData(readData().replace("</stub>", xml + "</stub>"));
	}

	private String readData() throws IOException {
		return new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
	}

	/** Writes the data and moves its time on, so the server sees the change even within its clock's granularity. */
	private void writeData(String xml) throws IOException {
		Files.write(data.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// Pushed two seconds ahead so the timestamp differs from the previous write even on a
		// coarse file clock.
		data.setLastModified(System.currentTimeMillis() + 2000);
	}

	private static String put(String xml, String tag, String name, String value) {
		String p = "<" + tag + " N=\"" + name + "\" V=\"" + value + "\"/>";
		// The name is quoted so dots and other regex characters match literally; any existing
		// value matches.
		Matcher old = Pattern.compile("<" + tag + " N=\"" + Pattern.quote(name) + "\" V=\"[^\"]*\"/>").matcher(xml);
		// Example: put(xml, "P", "login.mode", "4") replaces an existing login.mode element in
		// place, or adds the new one on its own line before the closing tag; quoteReplacement
		// keeps $ and \ in the value literal.
		return old.find() ? old.replaceAll(Matcher.quoteReplacement(p)) : xml.replace("</stub>", "  " + p + "\n</stub>");
	}

	/** Every request the stand-in server got, as it logged them (its submissions.log in the test's "out" folder), one a line. */
	protected String submitted() throws IOException {
		File log = new File(tmp.getRoot(), "out/submissions.log");
		// Empty until the server has logged a request.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** The requests with the tag (e.g. "MDM1013") the stand-in server got, in order. */
	protected List<String> sent(String tag) {
		List<String> found = new ArrayList<>();
		try {
			for (String line : submitted().split("\r?\n")) {
				// Matching "<tag " or "<tag>" keeps MDM1013 from also matching a longer tag such
				// as MDM10130.
				if (line.contains("<" + tag + " ") || line.contains("<" + tag + ">")) found.add(line);
			}
		} catch (IOException e) {
			// Made unchecked so the helper works inside assertions and lambdas without a throws
			// clause.
			throw new IllegalStateException(e);
		}
		return found;
	}

	protected int sentCount(String tag) {
		return sent(tag).size();
	}

	/** The last request with the tag, or "" when none came. */
	protected String lastSent(String tag) {
		List<String> r = sent(tag);
		return r.isEmpty() ? "" : r.get(r.size() - 1);
	}

	/** Starts the app and points it at the stand-in server through the activation screen's code 999999999. */
	protected void launchAndSetServer() throws Exception {
		Host.launch();
		// Code 999999999 on field #101 opens the server URL field instead of activating the
		// device.
		await("activation screen", () -> Host.find("#101") != null);
		type("#101", "999999999");
		tap("Activate");
		type("field", server.url());
		tap("Update");
	}

	/** From a new device to the home screen: server URL, activation code, PIN, licence accepted. */
	protected void startAndLogIn(String pin) throws Exception {
		launchAndSetServer();
		type("#101", "123456");
		tap("Activate");
		await("PIN screen", () -> Host.screen().contains("\"PIN\""));
		type("#101", pin);
		tap("Log in");
		await("licence", () -> Host.find("Accept") != null);
		tap("Accept");
		await("vehicle prompt after the first sync", () -> Host.find("No") != null);
		tap("No");
		await("home", () -> Host.find("Timesheet") != null);
	}

	protected static void tap(String what) {
		// Fails with the current screen dump, so a missing control shows what was there instead.
		assertTrue("on screen: " + what + "\n" + Host.screen(), Host.tap(what));
	}

	protected static void type(String field, String value) {
		assertTrue("field " + field + "\n" + Host.screen(), Host.type(field, value));
	}

	protected static void await(String what, BooleanSupplier check) {
		// Host.until returns false when the check did not become true in time; the error carries
		// the screen.
		if (!Host.until(30, check)) throw new AssertionError("waited for " + what + "\n" + Host.screen());
	}

	protected static boolean onScreen(String text) {
		return Host.screen().contains(text);
	}

	/** The last activity of another app (dial, map, web page, store) the app started since the last look, or null. */
	protected static android.content.Intent lastStarted() {
		List<android.content.Intent> started = Host.started();
		return started.isEmpty() ? null : started.get(started.size() - 1);
	}
}
