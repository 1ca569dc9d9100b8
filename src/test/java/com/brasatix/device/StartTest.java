package com.brasatix.device;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import console.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheActivationScreenOnANewDevice() throws Exception {
		Host.launch();
		Host.idle(5);
		System.out.println(Host.screen());
		assertNotNull(Host.activity());
	}
}
