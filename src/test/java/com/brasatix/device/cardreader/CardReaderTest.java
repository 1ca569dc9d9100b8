package com.brasatix.device.cardreader;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class CardReaderTest extends AppTestBase {

	@Test
	public void aSwipeFillsTheCreditCardField() throws Exception {
		serverSetting("device.mcr", "1");
		Host.btpair("Printek MtP");

		startAndLogIn("1111");
		tap("2 Forms");
		tap("Site survey");
		View label = Host.find("Card:");
		ViewGroup row = (ViewGroup) label.getParent();
		row.getChildAt(row.indexOfChild(label) + 1).performClick(); // the field after the label
		await("reader ready", () -> onScreen("Swipe the card now"));
		Host.cardSwipe("%/1/B4111111111111111^LEE/ANN^2712101?");
		await("card in the field", () -> onScreen("LEE/ANN;XXXXXXXXXXXXX1111;12/27"));
	}
}
