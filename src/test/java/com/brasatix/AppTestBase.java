package com.brasatix;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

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

	@Before
	public void trapExit() {
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("the app called System.exit(" + status + ")");
			}
		});
	}

	@After
	public void releaseExit() {
		System.setSecurityManager(null);
	}

	@Before
	public void startServer() throws Exception {
		data = tmp.newFile("data.xml");
		Files.copy(new File("stubs/server/sample-data.xml").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		server = new StubServer(0, data, tmp.newFolder("out")).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app and points it at the stand-in server through the activation screen's code 999999999. */
	protected void launchAndSetServer() throws Exception {
		Host.launch();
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
		assertTrue("on screen: " + what + "\n" + Host.screen(), Host.tap(what));
	}

	protected static void type(String field, String value) {
		assertTrue("field " + field + "\n" + Host.screen(), Host.type(field, value));
	}

	protected static void await(String what, BooleanSupplier check) {
		if (!Host.until(15, check)) throw new AssertionError("waited for " + what + "\n" + Host.screen());
	}

	protected static boolean onScreen(String text) {
		return Host.screen().contains(text);
	}
}
