/*
 * Pairs this device with a licence plate from the prompt shown at start-up, after another device
 * has already taken a second plate. First a free plate is paired and checked in settings, on
 * screen and in the toast. Then the taken plate is tried: the pairing is refused, the settings are
 * rolled back and the refusal is shown.
 */
package com.brasatix.biz.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.biz.vehicle.OtherDevice;
import com.brasatix.device.util.UserSettings;

import console.Host;

/**
 * Licence-plate pairing from the start-up prompt: refresh brings the plates (MDM2021); a plate another device holds
 * is refused, the local pairing rolled back and the refusal shown; a free one is paired, shown on top, and the hourly toast names it.
 */
public class PlatePairingTest extends AppTestBase {

	@Test
	public void aRefusedPlateIsRolledBackAndAFreeOneIsPaired() throws Exception {
		// A second device activates and pairs with XYZ789 first, so that plate is held elsewhere.
		String other = OtherDevice.activate(server.url());
		OtherDevice.send(server.url(), "<MDM2023 DID='" + other + "' LPN='XYZ789' P='1'/>");
		// Activation, PIN and licence are stepped through one by one, ending at the pairing prompt
		// that follows the first sync.
		launchAndSetServer();
		type("#101", "123456");
		tap("Activate");
		await("PIN screen", () -> Host.screen().contains("\"PIN\""));
		type("#101", "1111");
		tap("Log in");
		await("licence", () -> Host.find("Accept") != null);
		tap("Accept");
		await("vehicle prompt after the first sync", () -> onScreen("Pair with one now?"));
		tap("Yes");
		tap("#5006");
		await("the plates", () -> onScreen("\"ABC123\"") && onScreen("\"XYZ789\""));

		tap("ABC123");
		tap("Yes");
		// pairingStatus turns "1" once the pairing with ABC123 is confirmed.
		await("paired", () -> "1".equals(UserSettings.getString("emrm.pairingStatus")));
		assertEquals("ABC123", UserSettings.getString("emrm.pairedLicensePlateNumber"));
		await("the paired plate on top", () -> onScreen("Tap to unpair"));
		await("the pairing toast", () -> "Paired with vehicle ABC123".equals(Host.toast()));
		// The other device's request for ABC123 now answers with RC 1.
		assertTrue(OtherDevice.send(server.url(), "<MDM2023 DID='" + other + "' LPN='ABC123' P='1'/>").contains("RC=\"1\""));

		tap("XYZ789");
		tap("Yes");
		// The server refuses XYZ789: the status drops to "0" and the stored plate is cleared.
		await("refused", () -> "0".equals(UserSettings.getString("emrm.pairingStatus")));
		assertNull(UserSettings.getString("emrm.pairedLicensePlateNumber"));
		// A short idle lets the list redraw before checking that the paired row is gone.
		Host.idle(0.5);
		assertFalse(onScreen("Tap to unpair"));
		await("the refusal shown", () -> onScreen("The vehicle could not be paired. XYZ789"));
	}
}
