/*
 * A login helper for tests whose server settings add prompts after the licence. It activates,
 * enters the PIN and accepts the licence. It then keeps polling, answering whichever prompt is
 * showing until both expected answers are given and home is reached.
 */
package com.brasatix.device;

import com.brasatix.AppTestBase;

import console.Host;

/** For jobs whose settings add prompts after the licence: the login answers them in the order they come. */
public abstract class PromptedLogin extends AppTestBase {

	/**
	 * From a new device to home: the vehicle prompt is answered No, the tracking-consent prompt (when the test
	 * expects one) with the given answer, and a sync summary closed.
	 */
	protected void logIn(String consentAnswer) throws Exception {
		// Activates with the code 123456 in field #101, then logs in with PIN 1111 in the same
		// field id on the next screen.
		launchAndSetServer();
		type("#101", "123456");
		tap("Activate");
		await("PIN screen", () -> onScreen("\"PIN\""));
		type("#101", "1111");
		tap("Log in");
		await("licence", () -> Host.find("Accept") != null);
		tap("Accept");
		// An array, because the lambda cannot assign a local. Slot 0 is the vehicle answer and
		// slot 1 the consent answer; slot 1 starts true when no consent prompt is expected.
		boolean[] answered = { false, consentAnswer == null };
		await("home after the prompts", () -> {
			// Each poll answers only the prompt on top, so the prompts may come in any order; a
			// slot is set only when Host.tap succeeds.
			if (onScreen("Vehicle pairing")) answered[0] = Host.tap("No");
			else if (onScreen("Allow your location to be tracked")) answered[1] = Host.tap(consentAnswer);
			else if (onScreen("Updates from the server")) Host.tap("OK");
			return answered[0] && answered[1] && Host.find("Timesheet") != null;
		});
		// A sync summary can open after home appears, so the helper waits one second and closes it
		// if shown.
		Host.idle(1);
		if (onScreen("Updates from the server")) tap("OK");
	}
}
