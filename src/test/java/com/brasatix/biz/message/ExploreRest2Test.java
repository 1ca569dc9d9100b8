package com.brasatix.biz.message;

import org.junit.Test;
import com.brasatix.AppTestBase;
import console.Host;

public class ExploreRest2Test extends AppTestBase {
	static void p(String s) { System.out.println("=== " + s + "\n" + Host.screen()); }
	@Test
	public void explore() throws Exception {
		startAndLogIn("1111");
		p("home");
		tap("2 Messages"); Host.idle(2); p("messages");
		Host.tap("#5004"); Host.idle(1); p("after 5004");
		for (String t : new String[] {"2 Locations", "Points of interest", "Settings"}) {
			if (Host.tap(t)) { Host.idle(2); p(t); Host.tap("#5004"); Host.idle(1); } else p("no " + t);
		}
	}
}
