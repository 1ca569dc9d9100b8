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

	/** As the base does, but waits for the activation screen, which a busy machine draws later. */
	@Override
	protected void launchAndSetServer() throws Exception {
		Host.launch();
		await("activation screen", () -> Host.find("#101") != null);
		type("#101", "999999999");
		tap("Activate");
		type("field", server.url());
		tap("Update");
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

	/** The first check box on top (the fingerprint opt-in of the login screens). */
	protected static android.widget.CheckBox checkBox(android.view.View v) {
		if (v instanceof android.widget.CheckBox) return (android.widget.CheckBox) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.widget.CheckBox c = checkBox(((android.view.ViewGroup) v).getChildAt(i));
				if (c != null) return c;
			}
		}
		return null;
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
