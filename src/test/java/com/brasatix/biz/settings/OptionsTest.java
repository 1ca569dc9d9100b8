/*
 * Send location in Settings must put event 41 on the server.
 */
package com.brasatix.biz.settings;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

@Config(qualifiers = "h1600dp")
public class OptionsTest extends AppTestBase {

	@Test
	public void sendLocationSendsEvent41() throws Exception {
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("Settings");
		tap("Send location");
		tap("Yes");
		// Each poll feeds a fix, since event 41 goes out with it.
		await("event 41 with the fix on the server", () -> {
			Host.gps(39.8, -89.64, 5);
			return lastSent("MDM1013").contains("WATID='41'");
		});
	}
}
