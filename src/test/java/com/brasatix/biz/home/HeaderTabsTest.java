/*
 * Puts push-to-talk settings in the stub before login. It then checks the GPS tab's toast when no
 * fix comes and the sync tab's toast with no active network. Finally, the push-to-talk tab must
 * start a store page intent for the configured package.
 */
package com.brasatix.biz.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brasatix.AppTestBase;

import console.Host;

/** The header's tabs on home: home (5004), sync (5006), GPS status (5008), push-to-talk (5010). */
public class HeaderTabsTest extends AppTestBase {

	@Test
	public void gpsSyncAndPushToTalkTabs() throws Exception {
		server.bridge().putRecord("<P N=\"show.device.ptt\" V=\"1\"/>");
		server.bridge().putRecord("<P N=\"ptt.app.package.id\" V=\"com.example.talk\"/>");
		startAndLogIn("1111");

		// no fix comes: "starting" until the first collection's wait (wall time) ends, then "unavailable"
		await("GPS tab reports no fix", () -> {
			tap("#5008");
			return "GPS is unavailable".equals(Host.toast());
		});

		ShadowConnectivityManager net = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
		// The active network is kept so it can be put back after the offline tap; leaving it null
		// would stop later syncs.
		NetworkInfo online = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		net.setActiveNetworkInfo(null);
		tap("#5006");
		assertEquals("No network connection.", Host.toast());
		net.setActiveNetworkInfo(online);

		// home is built before the first sync stored the settings: the home tab builds it again, with push-to-talk
		tap("2 Jobs");
		tap("#5004");
		tap("#5010");
		// The tab must have started an intent whose data is the store page for the configured
		// package id.
		Intent store = lastStarted();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.talk", String.valueOf(store.getData()));
	}
}
