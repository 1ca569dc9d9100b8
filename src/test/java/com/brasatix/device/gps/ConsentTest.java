package com.brasatix.device.gps;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.device.PromptedLogin;
import com.brasatix.device.ServerData;
import com.brasatix.device.Sent;

public class ConsentTest extends PromptedLogin {

	@Test
	public void outsideHoursTheUserIsAskedAndTheYesIsSent() throws Exception {
		// tracking with consent; no hours of operation are set, so it is always outside them
		Fixes.pollingOn(data);
		ServerData.set(data, "location.track.consent", "1");
		logIn("Yes");
		await("the yes sent", () -> Sent.last(tmp, "MDM1013").contains("WATID='46'"));
		assertTrue(Sent.last(tmp, "MDM1013"), Sent.last(tmp, "MDM1013").contains("TCV='1'"));
	}
}
