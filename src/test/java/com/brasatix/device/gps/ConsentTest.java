/*
 * With tracking by consent on and no hours of operation set, login raises the consent prompt. The
 * Yes answer must go to the server in an MDM1013 message with WATID 46 and TCV 1.
 */
package com.brasatix.device.gps;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.device.PromptedLogin;

public class ConsentTest extends PromptedLogin {

	@Test
	public void outsideHoursTheUserIsAskedAndTheYesIsSent() throws Exception {
		// tracking with consent; no hours of operation are set, so it is always outside them
		serverSetting(Fixes.pollingOn());
		serverSetting("location.track.consent", "1");
		// PromptedLogin answers the consent prompt with Yes and the vehicle prompt with No.
		logIn("Yes");
		await("the yes sent", () -> lastSent("MDM1013").contains("WATID='46'"));
		assertTrue(lastSent("MDM1013"), lastSent("MDM1013").contains("TCV='1'"));
	}
}
