/*
 * Checks the vehicle settings against the stub server. A plate stored directly in settings is
 * shown and then unpaired, which the server confirms. The start-up prompt is then turned off, and
 * afterwards another device can ask for the freed plate.
 */
package com.brasatix.biz.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.biz.vehicle.OtherDevice;
import com.brasatix.device.util.UserSettings;

/** Settings -> Vehicle settings: the paired plate, unpair (MDM2023 P=0), and the start-up prompt turned off. */
public class VehicleSettingsTest extends AppTestBase {

	@Test
	public void showsThePlateUnpairsAndTurnsThePromptOff() throws Exception {
		startAndLogIn("1111");
		// The plate is written straight into the settings, so no pairing round is needed first.
		UserSettings.setString("emrm.pairedLicensePlateNumber", "ABC123");
		tap("Settings");
		tap("Vehicle settings");
		assertTrue(onScreen("Paired vehicle  ABC123"));
		tap("Paired vehicle  ABC123");
		assertTrue(onScreen("Unpair from this vehicle?"));
		tap("Yes");
		// Unpairing succeeds when pairingStatus reads "1" and the stored plate is cleared.
		await("unpaired at the server", () -> "1".equals(UserSettings.getString("emrm.pairingStatus")));
		assertNull(UserSettings.getString("emrm.pairedLicensePlateNumber"));
		await("not paired", () -> onScreen("Not paired"));

		tap("Ask for pairing when the app starts");
		assertEquals("0", UserSettings.getString("emrm.appStartPairingAllowed"));
		String other = OtherDevice.activate(server.url());
		// With this device unpaired, the other device's request for ABC123 answers with RC 0.
		assertTrue(OtherDevice.send(server.url(), "<MDM2023 DID='" + other + "' LPN='ABC123' P='1'/>").contains("RC=\"0\""));
	}
}
