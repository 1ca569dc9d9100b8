package com.brasatix.biz.job;

import org.junit.Test;
import com.brasatix.AppTestBase;
import console.Host;

public class ZzProbeTest extends AppTestBase {
	interface Step { void run() throws Exception; }
	void step(String name, Step s) {
		System.out.println("BEGIN " + name);
		try { s.run(); } catch (Throwable t) { System.out.println("STEP FAIL " + name + ": " + t); t.printStackTrace(System.out); }
		System.out.println("AFTER " + name + ":\n" + Host.screen());
	}
	@Test
	public void probe() throws Exception {
		startAndLogIn("1111");
		tap("2 Jobs");
		step("row2", () -> tap("Boiler repair"));
		step("actions", () -> tap("Actions"));
		org.robolectric.shadows.ShadowLog.stream = System.out;
		com.brasatix.device.util.Logger2.setLevel(31);
		step("arrive", () -> { tap("Arrive"); Host.idle(8); });
		step("log", () -> System.out.println(new String(java.nio.file.Files.readAllBytes(new java.io.File(server.bridge().mediaFolder().getParentFile(), "submissions.log").toPath()))));
		step("back", () -> { Host.key(4); });
		step("add", () -> tap("#img_btn_add"));
	}
}
