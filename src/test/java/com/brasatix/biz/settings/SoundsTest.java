/*
 * Picks the Alarm sound in Settings, checks that it starts playing, and checks that it stays
 * ticked when Sounds is reopened.
 */
package com.brasatix.biz.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.brasatix.AppTestBase;

import console.Host;

public class SoundsTest extends AppTestBase {

	/**
	 * The last MediaPlayer the app created, captured through the shadow's create listener.
	 */
	static MediaPlayer played;

	@Test
	public void aTappedSoundIsKeptAndPlayed() throws Exception {
		Uri alarm = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/raw/alarm");
		// Registers the alarm resource with Robolectric, with a 600000 ms duration and no
		// preparation delay, so the shadow player can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), alarm), new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played = player);
		startAndLogIn("1111");
		tap("Settings");
		tap("Sounds");
		tap("Alarm");
		await("the alarm playing", () -> played != null && played.isPlaying());
		tap("#5004");
		tap("Settings");
		tap("Sounds");
		assertNotNull(Host.find("Alarm"));
		// The screen dump shows the kept choice as a ticked "[x]" row.
		assertTrue(Host.screen(), onScreen("[x] \"Alarm\""));
	}
}
