/*
 * Turns on the e-mail flag in the stub data and submits a filled form. The recipients screen must
 * refuse an incomplete address by name, then send both addresses with the form's values.
 */
package com.brasatix.biz.form;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

/** A form whose e-mail flag is set (show.form.email on): after submit the recipients screen refuses a bad address, then sends the form with the addresses. */
public class EmailFormTest extends AppTestBase {

	@Test
	public void aBadAddressIsRefusedAndTheAddressesGoWithTheForm() throws Exception {
		String text = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		Files.write(data.toPath(), text.replace("</stub>", "<P N=\"show.form.email\" V=\"1\"/></stub>").getBytes("UTF-8"));
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Safety check");
		type("field1", "Ann");
		tap("Submit");
		await("recipients screen", () -> onScreen("\"Send\""));
		type("field1", "bob@example.com, carol@");
		tap("Send");
		// The message names only the bad entry, so each comma-separated address is checked on its
		// own.
		await("bad address refused", () -> onScreen("The address carol@ is not a valid email address."));
		tap("OK");
		type("field1", "bob@example.com, carol@example.org");
		fix();
		tap("Send");
		assertTrue("form sent (queued until its position is stitched)",
				Host.until(60, () -> fix() && server.bridge().events().stream().anyMatch(e -> e.contains("WATID='601'"))));
		String sent = server.bridge().events().stream().filter(e -> e.contains("WATID='601'")).findFirst().get().replace('\u007f', '|');
		// The sent EID joins the addresses with a bare comma, without the space typed after it,
		// and ends at a '|' separator.
		assertTrue(sent, sent.contains("EID=bob@example.com,carol@example.org|") && sent.contains("6011=Ann|"));
	}

	/** A GPS fix, as the receiver delivers them, for the queued event's position. */
	private static boolean fix() {
		Host.gps(39.78, -89.65, 10);
		// Returns true so the fix can be fed from inside the polled condition.
		return true;
	}
}
