/*
 * Runs with the notouch qualifier, checks that home lists Messages as row 3, and presses the 3 key
 * to open the messages list.
 */
package com.brasatix.biz.home;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import android.view.KeyEvent;

import com.brasatix.AppTestBase;

import console.Host;

/** A device without a touch screen: home is the numbered list, driven by number keys. */
@Config(qualifiers = "notouch")
public class HomeListTest extends AppTestBase {

	@Test
	public void aNumberKeyOpensItsRow() throws Exception {
		startAndLogIn("1111");
		assertTrue(Host.screen(), onScreen("text \"3.\"") && onScreen("text \"Messages\"  #tv_item_title"));
		Host.key(KeyEvent.KEYCODE_3);
		await("the messages list", () -> onScreen("Your jobs for today are ready."));
	}
}
