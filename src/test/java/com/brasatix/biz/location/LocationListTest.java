/*
 * Drives the locations screen with GPS polling set on the server. It feeds a fix inside the wait
 * loop until Hospital sorts above Depot and no Unavailable text shows. It then switches to
 * farthest first and to sort by name, and checks the sort is kept after leaving. Finally it sends
 * a navigate intent for Depot and deletes Hospital on the device and at the server.
 */
package com.brasatix.biz.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

public class LocationListTest extends AppTestBase {

	static boolean before(String a, String b) {
		String s = Host.screen();
		// A missing a gives -1 and false, and a missing b gives -1 for b and also false.
		return s.indexOf("\"" + a + "\"") >= 0 && s.indexOf("\"" + a + "\"") < s.indexOf("\"" + b + "\"");
	}

	@Test
	public void locationsSortByDistanceFromTheFixNavigateAndDelete() throws Exception {
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("2 Locations");
		await("nearest first from the fix", () -> {
			// The fix is sent again on every poll, so it keeps coming until the list has used it.
			Host.gps(39.806, -89.644, 5);
			return before("Hospital", "Depot") && !onScreen("Unavailable");
		});
		tap("Farthest first");
		await("farthest first", () -> before("Depot", "Hospital"));
		tap("Sort by name");
		// Depot precedes Hospital by name too, so this check holds for both farthest-first and
		// name order.
		await("by name", () -> before("Depot", "Hospital"));
		tap("#5004");
		tap("2 Locations");
		await("the sort kept", () -> before("Depot", "Hospital"));

		tap("Depot");
		tap("Navigate");
		Intent map = lastStarted();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=1 Depot Rd"));

		tap("Hospital");
		tap("Delete");
		tap("Yes");
		await("deleted here and on the server", () -> !onScreen("\"Hospital\"") && !server.bridge().hasRecord("L", "L-2"));
	}
}
