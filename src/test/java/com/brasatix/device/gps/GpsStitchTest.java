/*
 * With the Fixes settings on the server, a gps push saves event 40 without a fix. Its MDM1013 goes
 * out only after a fix arrives and carries that fix's coordinates, and a later fix must still
 * reach MDM2014.
 */
package com.brasatix.device.gps;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class GpsStitchTest extends AppTestBase {

	@Test
	public void anEventSavedWithoutAFixIsSentWithTheNextFix() throws Exception {
		serverSetting(Fixes.pollingOn());
		serverSetting(Fixes.workingAllDay());
		serverSetting(Fixes.stitchWait());
		serverSetting("gps.collection.interval", "10");
		startAndLogIn("1111");
		// a "gps" push saves event 40 with no fix; the stitcher waits for one and attaches it
		Host.push("gps");
		// the stitcher asks for a fix and waits for it; the receiver gets one a moment later
		Host.idle(3);
		await("event 40 with the fix", () -> {
			Host.gps(40.75, -73.99, 8);
			return lastSent("MDM1013").contains("WATID='40'");
		});
		String event = lastSent("MDM1013");
		assertTrue(event, event.contains("CLAT='40.75'") && event.contains("CLON='-73.99'"));
		// with polling on, tracking goes on after the stitch
		assertTrue("MDM2014 with a later fix", Host.until(60, () -> {
			Host.gps(40.77, -73.97, 8);
			return lastSent("MDM2014").contains("CLAT='40.77' CLON='-73.97'");
		}));
	}
}
