/*
 * Sign-in steps shared by the auth tests on top of AppTestBase: activation with code 123456, the
 * PIN authenticate flow of login mode 4, and the ending from licence to home.
 */
package com.brasatix.biz.auth;

import com.brasatix.AppTestBase;

import console.Host;

/** Sign-in tests: the way to the PIN screens. */
public abstract class AuthTestBase extends AppTestBase {

	/** Server URL, then activation code 123456; ends on the screen the login mode names. */
	protected void activate() throws Exception {
		launchAndSetServer();
		type("#101", "123456");
		tap("Activate");
	}

	/** Login mode 4: activation, then the PIN authenticate screen with the PIN typed and sent. */
	protected void activateAndAuthenticatePin(String pin) throws Exception {
		// Set before activate, because the settings must already be in the server data when the
		// device activates.
		serverSetting("login.mode", "4");
		activate();
		await("PIN authenticate screen", () -> Host.find("Next") != null);
		type("field", pin);
		tap("Next");
	}

	/** The first check box on top (the fingerprint opt-in of the login screens). */
	protected static android.widget.CheckBox checkBox(android.view.View v) {
		// Depth-first with children in order, so the first check box in layout order wins; null
		// when there is none.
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
