/*
 * Feeds a GPS fix, then checks that the points of interest listed are those within the search
 * radius of that fix. The request sent carries the radius. Widening the radius brings in the
 * farther point, and opening that point's info shows its address.
 */
package com.brasatix.biz.poi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

public class POIListTest extends AppTestBase {

	@Test
	public void thePoisWithinTheRadiusOfTheFix() throws Exception {
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("Points of interest");
		// A fix is fed each second until the GPS service holds a valid one.
		await("a fix", () -> {
			Host.gps(39.72, -89.60, 5);
			Host.idle(1);
			return ServiceManager.getInstance().getGpsService().getLastValidFix() != null;
		});
		tap("#5006");
		await("within 5 miles", () -> onScreen("Hardware store") && !onScreen("Fuel stop"));
		// MDM2025 is sent with the default radius of 5.
		assertTrue(lastSent("MDM2025"), lastSent("MDM2025").contains("RAD='5'"));

		tap("Search radius");
		tap("10");
		// At 10 miles the farther Fuel stop appears as well.
		await("within 10 miles", () -> onScreen("Hardware store") && onScreen("Fuel stop"));
		tap("Fuel stop");
		tap("Info");
		await("its info", () -> onScreen("5 Route 66, Springfield"));
	}
}
