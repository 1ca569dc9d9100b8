/*
 * Turns the card reader setting on and opens a form's card field. It checks that a press with no
 * paired reader reports that no reader is available. After a reader is paired, a press asks for a
 * swipe, and the swiped track data is written into the field in masked form.
 */
package com.brasatix.device.cardreader;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class CardReaderTest extends AppTestBase {

	@Test
	public void aSwipeFillsTheCreditCardFieldAfterAPressWithNoReader() throws Exception {
		serverSetting("device.mcr", "1");

		startAndLogIn("1111");
		tap("2 Forms");
		tap("Site survey");
		View label = Host.find("Card:");
		ViewGroup row = (ViewGroup) label.getParent();
		// The card field is the next child after its label in the same row; this relies on the
		// form's layout order.
		View field = row.getChildAt(row.indexOfChild(label) + 1); // the field after the label
		field.performClick();
		await("no reader yet", () -> onScreen("No card reader is available."));
		// Pairing a Bluetooth reader after the first press: the second press must notice the
		// reader.
		Host.btpair("Printek MtP");
		field.performClick();
		assertTrue("the press asks for the swipe", Host.until(3, () -> onScreen("Swipe the card now")));
		Host.cardSwipe("%/1/B4111111111111111^LEE/ANN^2712101?");
		// The field gets the name, the number masked to its last four digits, and the expiry as
		// month/year.
		await("card in the field", () -> onScreen("LEE/ANN;XXXXXXXXXXXXX1111;12/27"));
	}
}
