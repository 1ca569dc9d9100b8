package com.brasatix.biz.settings;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.brasatix.AppTestBase;
import com.brasatix.biz.location.LocationListTest;
import com.brasatix.device.Sent;

@Config(qualifiers = "h1600dp")
public class OptionsTest extends AppTestBase {

	@Test
	public void sendLocationSendsEvent41() throws Exception {
		LocationListTest.gpsOn(data);
		startAndLogIn("1111");
		tap("Settings");
		System.out.println("SCR " + console.Host.screen());
		tap("Send location");
		tap("Yes");
		await("event 41 on the server", () -> Sent.last(tmp, "MDM1013").contains("41"));
		System.out.println("SENT " + Sent.last(tmp, "MDM1013"));
	}
}
