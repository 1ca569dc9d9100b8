package com.brasatix.device.gps;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.Sent;

import console.Host;

public class GpsTrackingTest extends AppTestBase {

	@Test
	public void withPollingOnFixesAreCollectedAndUploaded() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), xml.replace("<P N=\"device.gpspolling\" V=\"0\"/>", "<P N=\"device.gpspolling\" V=\"1\"/><P N=\"gps.enabled\" V=\"1\"/>").getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		await("MDM2014 with the fix", () -> {
			Fixes.feed(40.75, -73.99, 8);
			return Sent.last(tmp, "MDM2014").contains("CLAT='40.75'");
		});
		System.out.println("SCREEN\n" + Host.screen());
		System.out.println("SENT " + Sent.last(tmp, "MDM2014"));
	}
}
