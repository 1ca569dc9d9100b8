/*
 * A sync push to the app's Firebase messaging service must make it send one more MDM2005.
 */
package com.brasatix.device.notification;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class PushMessageTest extends AppTestBase {

	@Test
	public void aSyncPushMakesTheAppSync() throws Exception {
		startAndLogIn("1111");
		int syncs = sentCount("MDM2005");
		Host.push("sync");
		await("a sync after the push", () -> sentCount("MDM2005") > syncs);
	}
}
