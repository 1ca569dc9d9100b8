package com.brasatix.biz.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

public class LocationListTest extends AppTestBase {

	/** The server's settings turn GPS collection on (as a company that tracks its workers has them). */
	public static void gpsOn(File data) throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		xml = xml.replace("<P N=\"device.gpspolling\" V=\"0\"/>", "<P N=\"device.gpspolling\" V=\"1\"/><P N=\"gps.enabled\" V=\"1\"/>");
		Files.write(data.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	static boolean before(String a, String b) {
		String s = Host.screen();
		return s.indexOf("\"" + a + "\"") >= 0 && s.indexOf("\"" + a + "\"") < s.indexOf("\"" + b + "\"");
	}

	@Test
	public void locationsSortByDistanceFromTheFixNavigateAndDelete() throws Exception {
		gpsOn(data);
		startAndLogIn("1111");
		tap("2 Locations");
		await("nearest first from the fix", () -> {
			Fixes.feed(39.806, -89.644, 5);
			return before("Hospital", "Depot") && !onScreen("Unavailable");
		});
		tap("Farthest first");
		await("farthest first", () -> before("Depot", "Hospital"));
		tap("Sort by name");
		await("by name", () -> before("Depot", "Hospital"));
		tap("#5004");
		tap("2 Locations");
		await("the sort kept", () -> before("Depot", "Hospital"));

		tap("Depot");
		tap("Navigate");
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=1 Depot Rd"));

		tap("Hospital");
		tap("Delete");
		tap("Yes");
		await("deleted here and on the server", () -> !onScreen("\"Hospital\"") && !server.bridge().hasRecord("L", "L-2"));
	}
}
