/*
 * A first launch with no activation must show the Activation screen with its code field #101 and
 * the Activate button.
 */
package com.brasatix.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class StartTest extends AppTestBase {

	@Test
	public void aNewDeviceStartsOnTheActivationScreen() throws Exception {
		Host.launch();
		String screen = Host.screen();
		// The whole screen dump becomes the failure message, so a failing run shows what was on
		// screen instead.
		assertTrue(screen, screen.contains("text \"Activation\""));
		assertNotNull(Host.find("#101"));
		assertNotNull(Host.find("Activate"));
	}
}
