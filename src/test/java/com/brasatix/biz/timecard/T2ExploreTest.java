package com.brasatix.biz.timecard;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

public class T2ExploreTest extends AppTestBase {

	@Test
	public void explore() throws Exception {
		startAndLogIn("1111");
		tap("Timesheet");
		Host.tap("Start Shift");
		Fixes.feed(39.78, -89.65, 10);
		System.out.println("WAITED " + Host.until(20, () -> server.bridge().timecardActions().size() > 0));
		System.out.println("SERVER " + server.bridge().events());
		Host.tap("Start break");
		Fixes.feed(39.78, -89.65, 10);
		Host.idle(2);
		System.out.println("TS3\n" + Host.screen());
		Host.tap("Summary");
		Host.idle(3);
		System.out.println("SUM\n" + Host.screen());
		Host.tap("#5004");
		Host.idle(1);
		Host.tap("Mileage");
		Host.idle(2);
		System.out.println("TRIP\n" + Host.screen());
		Host.tap("#5004");
		Host.tap("Workers");
		Host.idle(2);
		System.out.println("SUP\n" + Host.screen());
		Host.tap("#5004");
		Host.tap("Settings");
		Host.idle(2);
		System.out.println("SET\n" + Host.screen());
	}
}
