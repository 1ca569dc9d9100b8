/*
 * Writes a draft cap of one into the stub server's data file, then drives a saved draft, a refused
 * second save, the reopened draft and its submit. The submitted values are then checked in the
 * sent event.
 */
package com.brasatix.biz.form;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

/** With a cap of one draft (device.max.draftforms): a half-filled form is saved, a second draft is refused, the draft reopens with its value and is submitted. */
public class DraftFormTest extends AppTestBase {

	@Test
	public void aDraftIsSavedCappedReopenedAndSubmitted() throws Exception {
		String text = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		// The setting goes just before the closing stub tag, and it must be written before
		// startAndLogIn so the first sync brings it.
		Files.write(data.toPath(), text.replace("</stub>", "<P N=\"device.max.draftforms\" V=\"1\"/></stub>").getBytes("UTF-8"));
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Safety check");
		type("field1", "Ann");
		tap("Save");
		await("drafts tab counts it", () -> onScreen("\"Saved Forms(1)\""));

		tap("Safety check");
		tap("Save");
		await("cap reached", () -> onScreen("The maximum number of draft forms has been reached."));
		// Discard drops the refused second form, so only the first draft stays on the tab.
		tap("Discard");

		tap("Saved Forms(1)");
		await("drafts list", () -> onScreen("\"Safety check\""));
		tap("Safety check");
		await("draft reopened with its value", () -> onScreen("field \"Ann\""));
		type("field2", "4");
		fix();
		tap("Submit");
		assertTrue("form sent (queued until its position is stitched)",
				Host.until(60, () -> fix() && server.bridge().events().stream().anyMatch(e -> e.contains("WATID='601'"))));
		String sent = server.bridge().events().stream().filter(e -> e.contains("WATID='601'")).findFirst().get().replace('\u007f', '|');
		assertTrue(sent, sent.contains("6011=Ann|6012=4|"));
	}

	/** A GPS fix, as the receiver delivers them, for the queued event's position. */
	private static boolean fix() {
		Host.gps(39.78, -89.65, 10);
		// Returning true lets the call sit inside the && condition that Host.until polls, feeding
		// a fix on each poll.
		return true;
	}
}
