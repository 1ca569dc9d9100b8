package com.brasatix.biz.auth;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.brasatix.AppTestBase;

import console.Host;

/** Sign-in tests: a server setting added to the stand-in server's data, and the way to the PIN screens. */
public abstract class AuthTestBase extends AppTestBase {

	/** Adds a setting (<P/>) the server sends on activation, login and sync. */
	protected void serverSetting(String name, String value) throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		xml = xml.replace("<stub>", "<stub>\n  <P N=\"" + name + "\" V=\"" + value + "\"/>");
		Files.write(data.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		data.setLastModified(System.currentTimeMillis() + 2000);
	}

	/** Every request the stand-in server got, as it logged them. */
	protected String submitted() throws Exception {
		java.io.File log = new java.io.File(tmp.getRoot(), "out/submissions.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Server URL, then activation code 123456; ends on the screen the login mode names. */
	protected void activate() throws Exception {
		launchAndSetServer();
		type("#101", "123456");
		tap("Activate");
	}

	/** Login mode 4: activation, then the PIN authenticate screen with the PIN typed and sent. */
	protected void activateAndAuthenticatePin(String pin) throws Exception {
		serverSetting("login.mode", "4");
		activate();
		await("PIN authenticate screen", () -> Host.find("Next") != null);
		type("field", pin);
		tap("Next");
	}

	/** The licence and the vehicle prompt after a login, to home. */
	protected void acceptLicenceToHome() {
		await("licence", () -> Host.find("Accept") != null);
		tap("Accept");
		await("vehicle prompt after the first sync", () -> Host.find("No") != null);
		tap("No");
		await("home", () -> Host.find("Timesheet") != null);
	}
}
