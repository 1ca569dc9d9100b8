/*
 * With Play services installed before login, the app must store a token starting with its package
 * name. It must send the token once as GCM_REG in MDM2037 and store SUCCESS as the status.
 */
package com.brasatix.device.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brasatix.AppTestBase;
import com.brasatix.device.util.UserSettings;

import console.Host;

public class PushRegistrationTest extends AppTestBase {

	@Test
	public void afterLoginTheFirebaseTokenIsStoredAndRegisteredWithTheServer() throws Exception {
		// a device with Play services, which the app asks for before it registers for push
		Host.installPlayServices();

		startAndLogIn("1111");
		await("MDM2037", () -> sentCount("MDM2037") == 1);
		String token = UserSettings.getString("device.gcm.registrationid");
		assertTrue(token, token.startsWith(RuntimeEnvironment.getApplication().getPackageName()));
		assertTrue(lastSent("MDM2037"), lastSent("MDM2037").contains("GCM_REG='" + token + "'"));
		await("registered", () -> "SUCCESS".equals(UserSettings.getString("device.gcm.status")));
		// Counted after SUCCESS, so a repeated registration request would show here.
		assertEquals(1, sentCount("MDM2037"));
	}
}
