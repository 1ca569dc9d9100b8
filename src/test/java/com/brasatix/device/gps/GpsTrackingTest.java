/*
 * Sets polling, all-day hours and one local sample a fix. A good fix must go out in MDM2014 with
 * CS 0, and the header's GPS tab must toast that GPS works. A 500 m fix must later go out with CS
 * 116.
 */
package com.brasatix.device.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.brasatix.AppTestBase;

import console.Host;

public class GpsTrackingTest extends AppTestBase {

	@Test
	public void withPollingOnFixesAreCollectedCheckedUploadedAndShownInTheHeader() throws Exception {
		serverSetting(Fixes.pollingOn());
		serverSetting(Fixes.workingAllDay());
		serverSetting("gps.collection.interval", "10");
		serverDeviceProperty("gps.localsample.max.points.default", "1"); // one sample a fix
		startAndLogIn("1111");
		await("MDM2014 with the fix", () -> {
			Host.gps(40.75, -73.99, 8);
			return lastSent("MDM2014").contains("CLAT='40.75' CLON='-73.99' CS='0'");
		});
		tap("#5008"); // the header's tabs: home, sync, GPS
		assertEquals("GPS is working", String.valueOf(ShadowToast.getTextOfLatestToast()));

		// fixes beyond the accuracy limit (100 m) are kept as bad ones (status 116), sent after two in a row
		assertTrue("MDM2014 with the inaccurate fix", Host.until(40, () -> {
			Host.gps(40.76, -73.98, 500);
			return lastSent("MDM2014").contains("CLAT='40.76' CLON='-73.98' CS='116'");
		}));
	}
}
