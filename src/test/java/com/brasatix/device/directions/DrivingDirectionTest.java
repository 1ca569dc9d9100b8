/*
 * Runs with the notouch qualifier, turns GPS polling on, and feeds fixes until the GPS service
 * holds a valid one. It then asks for a location's route and expects numbered steps from the
 * server, from a start at the fix to the arrival address.
 */
package com.brasatix.device.directions;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

/** On a device without a touch screen, a location's Navigate shows the server's route step by step. */
@Config(qualifiers = "notouch")
public class DrivingDirectionTest extends AppTestBase {

	@Test
	public void theRouteFromTheServer() throws Exception {
		// Polling must be on, or the fed positions are never collected.
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("Locations");
		// Feeds a fix and idles a second on each poll until GpsService keeps one; a single fix may
		// land before collection starts.
		await("a fix", () -> {
			Host.gps(39.806, -89.644, 5);
			Host.idle(1);
			return ServiceManager.getInstance().getGpsService().getLastValidFix() != null;
		});
		tap("Depot");
		tap("Navigate");
		// Steps are numbered "N-"; the first starts at the fix's coordinates.
		await("the steps", () -> onScreen("1-Start at 39.806") && onScreen("3-Arrive at 1 Depot Rd, Springfield, IL"));
	}
}
