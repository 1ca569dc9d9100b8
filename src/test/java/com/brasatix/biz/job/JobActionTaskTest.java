/*
 * Turns job locking on in the data file, then runs Boiler repair's actions in order and checks
 * what each one does. The Arrive event is sent while the app is in the background, and a second
 * job's Arrive is refused while the first job holds the lock. Call customer starts a dial intent,
 * and the office's reply is shown after Complete. openActions walks from home to a job's actions,
 * and event() finds the server event for an action id.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import android.content.Intent;

import com.brasatix.AppTestBase;
import com.brasatix.device.ui.DialogManager;

import console.Host;

/**
 * Jobs -> Boiler repair -> Actions: Arrive starts its timer and locks the job (job.allowlocking), so O'Brien's Arrive
 * is refused; Call customer dials; Complete ends the job and the office's "M" answer is shown. Each event reaches the server.
 */
public class JobActionTaskTest extends AppTestBase {

	@Test
	public void actionsRunInSequenceAndTheirEventsReachTheServer() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>",
				"<P N=\"show.jobs\" V=\"1\"/><P N=\"job.allowlocking\" V=\"1\"/>").getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		openActions("Boiler repair");
		assertTrue(onScreen("\"Action locked\""));
		tap("Arrive");
		// the user leaves at once: the event's end runs a UI batch (the GPS stop) while the app is away
		Host.background();
		await("Arrive event", () -> event("31") != null);
		assertTrue(event("31"), event("31").contains("WIID='9001'"));
		Host.idle(2);
		// Foreground comes after the idle, so a wait box left open by the background UI batch
		// would still be showing when the next assertion checks.
		Host.foreground();
		assertFalse("back in the app, no wait box\n" + Host.screen(), onScreen("Please wait"));
		assertTrue(onScreen("\"0:00\""));

		tap("#5004");
		openActions("O'Brien furnace check");
		tap("Arrive");
		await("locked", () -> onScreen("Complete the previous action first."));
		tap("OK");
		// No event 41 at the server shows the refusal happened on the device, before anything was
		// sent.
		assertNull(event("41"));

		tap("#5004");
		openActions("Boiler repair");
		tap("Call customer");
		Intent dial = lastStarted();
		assertEquals("tel:5550199", String.valueOf(dial.getData()));

		tap("Complete");
		// Host.top() sees the latest dialog made, here a progress dialog made later and not showing, so the app's is asked
		await("the office's answer", () -> {
			DialogManager dialogs = DialogManager.getInstance();
			// The lambda is polled, so the message check waits until the reply has arrived and the
			// dialog is up.
			return dialogs.dialog != null && dialogs.dialog.isShowing() && "Thanks, the office closes job R-9001.".equals(dialogs.currentDialog.getMessage());
		});
		// Events 32 and 33 must both have arrived by the time the reply is shown.
		assertTrue(event("32") != null && event("33") != null);
	}

	private static void openActions(String job) {
		tap("2 Jobs");
		tap(job);
		tap("Actions");
	}

	/** The event the server got for the job action with this id, or null. */
	private String event(String actionId) {
		// Quoting the id keeps 3 from matching 31.
		for (String e : server.bridge().events()) {
			if (e.contains("WATID='" + actionId + "'")) return e;
		}
		return null;
	}
}
