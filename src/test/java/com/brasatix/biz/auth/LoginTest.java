/*
 * Activates, logs in with PIN 1111 and checks that home shows the synced job and message counts
 * and the Exit tile.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

public class LoginTest extends AppTestBase {

	@Test
	public void activationAndPinLoginReachHomeWithTheSyncedData() throws Exception {
		startAndLogIn("1111");
		// The quotes are part of the screen dump's text, so the whole label must match.
		assertTrue(onScreen("\"2 Jobs\""));
		assertTrue(onScreen("\"2 Messages\""));
		assertTrue(onScreen("Exit"));
	}
}
