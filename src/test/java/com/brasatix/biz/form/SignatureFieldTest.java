/*
 * Fills a form and signs on the pad with one drawn stroke and a note. It saves back to the form
 * with a badge of one and submits with a GPS fix. It then waits until one non-empty signature file
 * reaches the bridge's media folder.
 */
package com.brasatix.biz.form;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

/** The signature field: a stroke on the pad, saved with a note, is attached to the form, sent with it and uploaded. */
public class SignatureFieldTest extends AppTestBase {

	@Test
	public void aSignatureIsDrawnSavedSentAndUploaded() throws Exception {
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Safety check");
		type("field1", "Ann");
		tap("Tap to sign");
		assertTrue("the pad's discard button", onScreen("button \"Discard\""));
		Host.draw(null); // across the pad, the middle of the screen
		type("Add notes to the picture", "Signed by the site manager");
		tap("Save");
		await("the form again, the badge counting one signature", () -> onScreen("\"Safety check\"") && onScreen("text \"1\"  #14"));
		Host.gps(39.78, -89.65, 10);
		tap("Submit");
		// A fix is fed on every poll, for up to 60 s, and the check wants exactly one file whose
		// name carries -6015-.
		assertTrue("signature uploaded once its position is stitched", Host.until(60, () -> {
			Host.gps(39.78, -89.65, 10);
			File[] files = server.bridge().mediaFolder().listFiles();
			return files != null && files.length == 1 && files[0].getName().contains("-6015-") && files[0].length() > 0;
		}));
		String sent = server.bridge().events().stream().filter(e -> e.contains("WATID='601'")).findFirst().get().replace('\u007f', '|');
		// 6015=1 in the sent event matches the single attached signature.
		assertTrue(sent, sent.contains("6015=1|"));
	}
}
