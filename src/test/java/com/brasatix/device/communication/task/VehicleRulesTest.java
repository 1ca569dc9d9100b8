/*
 * Sets up a fresh SQLite-backed store and clears user settings before each test, then feeds canned
 * replies straight to VehicleSyncTask and VehiclePairTask. The list reply must leave each vehicle
 * stored with one of four pairing states and a matching display name. A pairing or unpairing is
 * written to UserSettings when the task is built, and an RC=1 reply must undo it. Any other
 * failing code must instead report a message to the PairListener.
 */
package com.brasatix.device.communication.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brasatix.biz.vehicle.Vehicle;
import com.brasatix.device.persistence.SqlitePersistenceProvider;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;

/**
 * The rules the two vehicle jobs rest on, on the app's own store: the states a vehicle list reply (MDM2046) gives,
 * and the licence-plate pairing applied at once and rolled back when the server refuses it (MDM2024 RC=1).
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleRulesTest {

	@Before
	public void store() {
		// A new store for each test, registered so that tasks can load and save vehicles.
		ServiceManager.getInstance().setRecordStore(new SqlitePersistenceProvider(RuntimeEnvironment.getApplication()));
		ServiceManager.getInstance().registerService(ServiceManager.getInstance().getPersistenceService());
		// Clearing settings stops a plate written by one test from leaking into the next.
		UserSettings.clear();
	}

	private static InputStream reply(String xml) {
		// Wraps the element in the bare protocol root, as a server reply would be.
		return new ByteArrayInputStream(("<ETMDMP>" + xml + "</ETMDMP>").getBytes(StandardCharsets.UTF_8));
	}

	private static Vehicle vehicle(int id) {
		// Loads by Vehicle.TYPE and a boxed Integer id; the cast assumes the row exists.
		return (Vehicle) ServiceManager.getInstance().getPersistenceService().load(Vehicle.TYPE, Integer.valueOf(id));
	}

	@Test
	public void vehicleListReplyGivesFreeMineOtherAndUnavailable() throws Exception {
		// A listener that does nothing, since only the stored vehicles are checked.
		VehicleSyncTask.VehicleSyncListener none = new VehicleSyncTask.VehicleSyncListener() {
			public void onComplete() {
			}

			public void onError(Exception e) {
			}
		};
		// PVUID 81 marks vehicle 81 as mine; vehicle 82 has MWN set; vehicle 83 has VS='1';
		// vehicle 84 has neither.
		new VehicleSyncTask("sync", none).parseResponse(reply("<MDM2046 DTM='20261214120000000' DVUID='' PVUID='81'>"
				+ "<VHCL VUID='81' VN='Van 1' VS='0'/><VHCL VUID='82' VN='Truck 2' VS='0' MWN='Bob Ray'/>"
				+ "<VHCL VUID='83' VN='Crane' VS='1'/><VHCL VUID='84' VN='Car' VS='0'/></MDM2046>"));
		// States expected: 1 is the device's own vehicle, shown with "(me)"; 2 is held by another
		// worker, shown with that worker's name.
		assertEquals(1, vehicle(81).getPairingState());
		assertEquals("Van 1 (me)", vehicle(81).getDisplayName());
		assertEquals(2, vehicle(82).getPairingState());
		assertEquals("Truck 2 (Bob Ray)", vehicle(82).getDisplayName());
		// VS='1' gives state 3, unavailable.
		assertEquals(3, vehicle(83).getPairingState());
		assertEquals(0, vehicle(84).getPairingState());
		// A free vehicle has state 0 and its name is shown unchanged.
		assertEquals("Car", vehicle(84).getDisplayName());
	}

	@Test
	public void refusedPairingIsRolledBack() throws Exception {
		// Building the task writes the plate at once, before any reply.
		VehiclePairTask pair = new VehiclePairTask("ABC123", new Date(), true, null);
		assertEquals("applied at once", "ABC123", UserSettings.getString("emrm.pairedLicensePlateNumber"));
		// RC='1' is a refusal: the plate is removed and the status is set back to "0".
		pair.parseResponse(reply("<MDM2024 RC='1'/>"));
		assertNull(UserSettings.getString("emrm.pairedLicensePlateNumber"));
		assertEquals("0", UserSettings.getString("emrm.pairingStatus"));
	}

	@Test
	public void refusedUnpairingRestoresThePlate() throws Exception {
		UserSettings.setString("emrm.pairedLicensePlateNumber", "ABC123");
		// An unpair removes the plate as soon as the task is built.
		VehiclePairTask unpair = new VehiclePairTask("ABC123", new Date(), false, null);
		assertNull("applied at once", UserSettings.getString("emrm.pairedLicensePlateNumber"));
		// After the refusal the plate comes back as it was before.
		unpair.parseResponse(reply("<MDM2024 RC='1'/>"));
		assertEquals("ABC123", UserSettings.getString("emrm.pairedLicensePlateNumber"));
	}

	@Test
	public void anotherErrorTellsTheListener() throws Exception {
		final String[] said = new String[1];
		VehiclePairTask pair = new VehiclePairTask("XYZ789", new Date(), true, new VehiclePairTask.PairListener() {
			public void onPairingError(String message) {
				said[0] = message;
			}

			public void onPairingDone() {
			}
		});
		// RC='2' is not a refusal, so nothing is rolled back here; the listener gets the failure
		// message with the plate at its end.
		pair.parseResponse(reply("<MDM2024 RC='2'/>"));
		assertEquals("The vehicle could not be paired. XYZ789", said[0]);
	}
}
