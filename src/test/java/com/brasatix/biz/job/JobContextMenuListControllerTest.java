/*
 * Runs with the notouch resource qualifier, so Robolectric configures a device without a touch
 * screen, and tapping a job opens its context menu. The test dials from the menu and opens
 * Actions. It then presses back three times, checking the menu, then the list, and finally the
 * numbered home.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.view.KeyEvent;

import com.brasatix.AppTestBase;

import console.Host;

/**
 * On a device without a touch screen a job row opens its context menu: Summary, Actions, Navigate, Call;
 * the back key leads back screen by screen to the numbered home.
 */
@Config(qualifiers = "notouch")
public class JobContextMenuListControllerTest extends AppTestBase {

	@Test
	public void theContextMenuOpensTheJobsScreensAndDials() throws Exception {
		startAndLogIn("1111");
		tap("Jobs");
		tap("O'Brien furnace check");
		assertTrue(onScreen("\"Summary\"") && onScreen("\"Actions\"") && onScreen("\"Navigate\""));

		tap("Call");
		Intent dial = lastStarted();
		assertEquals("tel:5550123", String.valueOf(dial.getData()));

		tap("Actions");
		assertTrue(onScreen("\"Arrive\"") && onScreen("\"Action locked\""));

		Host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(Host.screen(), onScreen("\"Navigate\""));
		Host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(Host.screen(), onScreen("\"O'Brien furnace check\"") && !onScreen("\"Navigate\""));
		Host.key(KeyEvent.KEYCODE_BACK);
		// The text "2." matches the numbering in front of a home entry, which the third back press
		// must reach.
		assertTrue(Host.screen(), onScreen("text \"2.\""));
	}
}
