/*
 * Seeds the server with a second user paired to vehicle 82, then opens the vehicle list. It checks
 * the state labels, the search filter, and that tapping a vehicle someone else holds only reports
 * who holds it. It then pairs a free vehicle by scanning its QR code and confirms the pairing from
 * the server's side. Finally, with the network removed, it checks that Unpair is refused with a
 * message.
 */
package com.brasatix.biz.vehicle;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.net.ConnectivityManager;

import com.brasatix.AppTestBase;

import console.Host;

/** Vehicle tile: the vehicles with their states, search, a free one picked by its QR code and paired; no network says so. */
public class VehiclePairingTest extends AppTestBase {

	@Test
	public void vehiclesShowTheirStateAndAFreeOneIsPaired() throws Exception {
		// Runs before the app starts, so the first vehicle list already shows truck 82 held by
		// user 102.
		OtherDevice.send(server.url(), "<MDM2047 U='102' VUID='82' P='true'/>");
		serverSetting("device.barcode", "1");
		// The scanner must be installed before the QR button is tapped, or Host.scan has nothing
		// to feed.
		Host.installScanner();
		startAndLogIn("1111");
		tap("Vehicles");
		await("the vehicles", () -> onScreen("\"Van 1\""));
		assertTrue(onScreen("\"Crane (unavailable)\"") && onScreen("\"Truck 2 (Bob Ray)\""));

		// The filter is expected to ignore case: "tru" keeps Truck 2 and hides Van 1.
		type("#et_search", "tru");
		assertTrue(onScreen("Truck 2") && !onScreen("Van 1"));
		tap("Truck 2 (Bob Ray)");
		assertTrue(onScreen("This vehicle is paired with Bob Ray"));
		tap("OK");
		// Clears the filter so that Van 1 is listed again before the scan.
		type("#et_search", "");

		tap("#ib_qr_code");
		assertTrue(Host.scan("van 1"));
		assertTrue(onScreen("Pair with this vehicle? Van 1"));
		tap("OK");
		await("paired", () -> onScreen("\"Van 1 (me)\""));
		assertTrue(onScreen("text \"Van 1\"  #tv_current_vehicle_value"));
		// The server's own record must show vehicle 81 paired to user 101, not just the app's
		// label.
		assertTrue(OtherDevice.send(server.url(), "<MDM2045 U='101'/>").contains("PVUID=\"81\""));

		// A null active network makes the app treat the device as offline, so the unpair is
		// expected to fail locally with a message.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		tap("Unpair");
		assertTrue(onScreen("No network connection."));
		tap("OK");
	}
}
