package com.brasatix.biz.form;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

public class ZzFormProbeTest extends AppTestBase {

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		startAndLogIn("1111");
		tap("2 Forms");
		Host.idle(1);
		System.out.println("FORMS\n" + Host.screen());
		Host.tap("Site survey");
		Host.idle(2);
		System.out.println("FORM\n" + Host.screen());
	}
}
