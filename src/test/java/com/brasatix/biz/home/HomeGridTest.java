/*
 * Reads the home tiles from the screen dump and drags one to a new place. It checks that the new
 * order survives a trip to another screen, then syncs a server setting after which only some tiles
 * react while the worker is off shift.
 */
package com.brasatix.biz.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class HomeGridTest extends AppTestBase {

	@Test
	public void tilesOpenTheirScreensKeepADraggedOrderAndOnlySomeReactWhileLogoutIsDue() throws Exception {
		startAndLogIn("1111");
		assertEquals(List.of("Timesheet", "Vehicles", "2 Jobs", "2 Messages", "2 Forms", "Mileage", "2 Locations", "Workers",
				"Points of interest", "Invoices", "Settings", "Exit"), tiles());

		// a long press and a drag move Timesheet from the first place to the third
		assertTrue(Host.drag("Timesheet", "2 Jobs"));

		tap("2 Jobs");
		await("jobs list", () -> onScreen("Boiler repair"));
		tap("#5004");
		await("home again", () -> Host.find("Exit") != null);
		// After the drag, Timesheet sits third, behind the two tiles it passed.
		assertEquals(List.of("Vehicles", "2 Jobs", "Timesheet", "2 Messages"), tiles().subList(0, 4));

		// the office turns on logout at end of shift; the worker is off shift, so only timesheet, settings and exit react
		server.bridge().putRecord("<P N=\"100075\" V=\"1\"/>");
		tap("#5006");
		// The wait reads 100075 as a boolean, default false, so it ends once the sync has stored
		// it.
		await("the setting synced", () -> com.brasatix.device.util.UserSettings.getBoolean("100075", false));
		Host.idle(1);
		tap("2 Jobs");
		// Tapping 2 Jobs leaves home on screen, with the Exit tile still found.
		assertTrue(Host.find("Exit") != null);
		tap("Timesheet");
		await("the timesheet", () -> onScreen("Start shift"));
	}

	private static List<String> tiles() {
		// Lines of the dump ending in #menu_item_title are tiles; each label is the text between
		// the first and last quote.
		List<String> out = new ArrayList<>();
		for (String line : Host.screen().split("\n")) {
			if (line.endsWith("#menu_item_title")) out.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
		}
		return out;
	}
}
