package com.brasatix.device.phone;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brasatix.AppTestBase;
import com.brasatix.device.BackgroundService;
import com.brasatix.device.gps.Fixes;
import com.brasatix.device.util.BatteryEvent;

import console.Host;

public class DeviceEventTest extends AppTestBase {

	private boolean sentEvent(int id) {
		for (String r : sent("MDM2041")) {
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
		android.app.Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		BackgroundService.instance.onLowMemory();
		// each event waits for a fix to be stitched to it, which the receiver gets a moment later
		Host.idle(3);
		await("charging, airplane and low-memory events", () -> {
			Fixes.feed(40.75, -73.99, 8);
			return sentEvent(BatteryEvent.CHARGING) && sentEvent(BatteryEvent.AIRPLANE_MODE_ON) && sentEvent(BatteryEvent.LOW_MEMORY);
		});
		assertTrue(lastSent("MDM2041"), lastSent("MDM2041").contains("CLAT='40.75'"));
	}
}
