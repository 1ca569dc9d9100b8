package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Shadows;

import android.content.Intent;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

/** Jobs -> Boiler repair -> Actions: Arrive starts its timer, Call customer dials, Complete ends the job; each event reaches the server. */
public class JobActionTaskTest extends AppTestBase {

	@Test
	public void actionsRunInSequenceAndTheirEventsReachTheServer() throws Exception {
		startAndLogIn("1111");
		tap("2 Jobs");
		tap("Boiler repair");
		tap("Actions");
		assertTrue(onScreen("\"Action locked\""));

		tap("Arrive");
		await("Arrive event", () -> fix() && event("31") != null);
		assertTrue(event("31"), event("31").contains("WIID='9001'"));
		assertTrue(onScreen("\"0:00\""));

		tap("Call customer");
		Intent dial = Shadows.shadowOf(Host.activity()).getNextStartedActivity();
		System.out.println("DIAL " + dial + "\n" + Host.screen());
		assertEquals("tel:5550199", String.valueOf(dial.getData()));

		tap("Complete");
		await("the office's answer", () -> fix() && onScreen("Thanks, the office closes job R-9001."));
		assertTrue(event("33") != null);
	}

	/** A GPS fix for the event's position stitch, as the receiver delivers them one after another. */
	private static boolean fix() {
		Fixes.feed(39.78, -89.65, 10);
		return true;
	}

	/** The event the server got for the job action with this id, or null. */
	private String event(String actionId) {
		for (String e : server.bridge().events()) {
			if (e.contains("WATID='" + actionId + "'")) return e;
		}
		return null;
	}
}
