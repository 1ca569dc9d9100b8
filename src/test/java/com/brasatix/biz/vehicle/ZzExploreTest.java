package com.brasatix.biz.vehicle;

import org.junit.Test;
import com.brasatix.AppTestBase;
import console.Host;

public class ZzExploreTest extends AppTestBase {
	static void p(String s) { System.out.println("==== " + s + "\n" + Host.screen()); }
	@Test
	public void explore() throws Exception {
		launchAndSetServer();
		type("#101", "123456");
		tap("Activate");
		await("PIN screen", () -> Host.screen().contains("\"PIN\""));
		type("#101", "1111");
		tap("Log in");
		await("licence", () -> Host.find("Accept") != null);
		tap("Accept");
		await("vehicle prompt after the first sync", () -> Host.find("No") != null);
		try {
		p("PROMPT");
		Host.tap("Yes"); Host.idle(1);
		Host.tap("#5006"); Host.idle(3); p("PLATES");
		Host.tap("ABC123"); Host.idle(1); p("CONFIRM");
		Host.tap("Yes"); Host.idle(3); p("PAIRED");
		Host.key(4); Host.idle(1);
		Host.tap("Vehicles"); Host.idle(3); 
		Host.tap("Van 1"); Host.idle(1);
		Host.tap("OK"); Host.idle(3); p("VPAIRED");
		Host.tap("Van 1"); Host.idle(1); p("VMINE");
		Host.key(4); Host.idle(1);Host.key(4); Host.idle(1);
		Host.tap("Settings"); Host.idle(2); p("SETTINGS");
		} catch (Throwable t) { t.printStackTrace(System.out); p("EXC"); }
	}
}
