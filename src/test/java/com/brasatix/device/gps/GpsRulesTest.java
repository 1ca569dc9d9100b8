/*
 * Builds a GpsService with no providers on a fresh settings cache, with GPS on, polling on and
 * hours of operation all day. Settings are changed one at a time, and getBlockReason must give the
 * expected reason key, or null when collection may run. A private method is called by reflection
 * to check that a position jump faster than the reported speed makes the fix bad.
 */
package com.brasatix.device.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brasatix.biz.auth.UserSettingRecord;
import com.brasatix.device.communication.ConnectionFactory;
import com.brasatix.device.persistence.SqlitePersistenceProvider;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;

/** The rules GPS tracking rests on: why collection is blocked, and which fixes are implausible. */
@RunWith(RobolectricTestRunner.class)
public class GpsRulesTest {

	private GpsService gps;

	private static void set(String key, String value) {
		// Writes to the in-memory cache only, so each change is seen by the next getBlockReason
		// call without a store round-trip.
		UserSettings.cacheSetting(new UserSettingRecord(key, value));
	}

	@Before
	public void settings() {
		UserSettings.clear();
		ServiceManager sm = ServiceManager.getInstance();
		sm.setRecordStore(new SqlitePersistenceProvider(RuntimeEnvironment.getApplication())); // the timecard state is stored
		sm.registerService(sm.getPersistenceService());
		// One empty provider slot is enough for the communication service to exist; the
		// last-action time is later set on it.
		sm.setCommunicationProviders(new ConnectionFactory[1], null);
		// No GPS providers: fixes reach the service only through the reflected call.
		gps = new GpsService(new GpsProvider[0], null);
		set("gps.enabled", "1");
		set("device.gpspolling", "1");
		for (int day = 1; day <= 7; day++) set("mops." + day, "0,1439"); // within hours all day
	}

	@Test
	public void blockedReasons() {
		// null means nothing blocks collection.
		assertNull(gps.getBlockReason());
		set("device.gpspolling", "0");
		// With polling off, collection is blocked with reason gps.polling.disabled.
		assertEquals("gps.polling.disabled", gps.getBlockReason());
		set("mileage.trip.started", "1");
		// A started mileage trip outweighs polling being off.
		assertNull("a trip keeps collection on", gps.getBlockReason());
		set("gps.enabled", "0");
		assertEquals("gps.disabled", gps.getBlockReason());
		gps.forceCollectionNow();
		// A forced collection lifts even the gps.disabled block.
		assertNull("a forced collection is not blocked", gps.getBlockReason());
	}

	@Test
	public void offDutyAndOutsideHours() {
		set("lastTimeCardStatus", "4");
		set("off.duty.gps", "0");
		// Off shift with off.duty.gps at 0 is blocked with gps.off.duty.
		assertEquals("gps.off.duty", gps.getBlockReason());
		set("off.duty.gps", "1");
		for (int day = 1; day <= 7; day++) set("mops." + day, "0,0"); // no hours
		// With hours of 0,0 the device is always outside them, and with no recent action it counts
		// as idle.
		assertEquals("idle for longer than the active duration", "gps.off.hoo", gps.getBlockReason());
		// A user action now resets the idle time, so the block lifts.
		ServiceManager.getInstance().getCommunicationService().setLastUserActionTime(System.currentTimeMillis());
		assertNull(gps.getBlockReason());
		set("location.track.consent", "1");
		gps.setConsentState(GpsService.ConsentState.CONSENT_NO);
		// Once consent is required, a No answer blocks with gps.blocked.
		assertEquals("gps.blocked", gps.getBlockReason());
	}

	private static GpsFix fix(double lat, double lon, long time) {
		GpsFix f = new GpsFix();
		// Status 0 is a good fix; speed 0 is what the jump is compared against.
		f.setInt("STATUS_CODE", 0);
		f.setDouble("LATITUDE", lat);
		f.setDouble("LONGITUDE", lon);
		f.setDouble("SPEED", 0);
		f.setDouble("HORIZONTAL_ACCURACY", 10);
		f.setValue("TIME_STAMP", new Date(time));
		return f;
	}

	@Test
	public void aJumpFasterThanTheReceiverReportsIsMarkedBad() throws Exception {
		// validateAndCacheFix is private, so reflection calls it; each fix is judged against the
		// one cached before it.
		Method check = GpsService.class.getDeclaredMethod("validateAndCacheFix", GpsFix.class);
		check.setAccessible(true);
		long t = System.currentTimeMillis();
		check.invoke(gps, fix(40.0, -74.0, t));
		// 0.001 degrees of latitude is about 0.07 miles, slow enough to pass with status 0.
		GpsFix walk = fix(40.001, -74.0, t + 30000); // 0.07 miles in 30 s
		check.invoke(gps, walk);
		assertEquals(0, walk.getStatusCode());
		// 0.1 degrees more is about 7 miles in 30 s, roughly 830 mph, so the fix is marked bad.
		GpsFix jump = fix(40.1, -74.0, t + 60000); // 7 miles in 30 s
		check.invoke(gps, jump);
		assertEquals(-1, jump.getStatusCode());
		// A bad fix gets status -1 and horizontal accuracy -111.
		assertEquals(-111.0, jump.getHorizontalAccuracy(), 0);
	}
}
