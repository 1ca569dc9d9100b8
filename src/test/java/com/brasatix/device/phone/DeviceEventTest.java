/*
 * Sets polling, all-day hours and the stitch wait, then raises charging, airplane mode and low
 * memory at once. Each event must reach MDM2041 once a fix is fed, and the last one carries the
 * fix's latitude.
 */
package com.brasatix.device.phone;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.BackgroundService;
import com.brasatix.device.gps.Fixes;
import com.brasatix.device.util.BatteryEvent;

import console.Host;

public class DeviceEventTest extends AppTestBase {

	private boolean sentEvent(int id) {
		for (String r : sent("MDM2041")) {
			// The quote after the id keeps id 1 from matching EID='12'.
			if (r.contains("<DE EID='" + id + "'")) return true;
		}
		return false;
	}

	@Test
	public void chargingAirplaneModeAndLowMemoryReachTheServer() throws Exception {
		serverSetting(Fixes.pollingOn());
		serverSetting(Fixes.workingAllDay());
		serverSetting(Fixes.stitchWait());
		startAndLogIn("1111");
		Host.battery(40, true);
		Host.airplane(true);
		BackgroundService.instance.onLowMemory();
		// each event waits for a fix to be stitched to it, which the receiver gets a moment later
		Host.idle(3);
		await("charging, airplane and low-memory events", () -> {
			Host.gps(40.75, -73.99, 8);
			return sentEvent(BatteryEvent.CHARGING) && sentEvent(BatteryEvent.AIRPLANE_MODE_ON) && sentEvent(BatteryEvent.LOW_MEMORY);
		});
		assertTrue(lastSent("MDM2041"), lastSent("MDM2041").contains("CLAT='40.75'"));
	}
}
