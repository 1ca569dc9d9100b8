package com.brasatix.biz.timecard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Adds settings (P records) to a test's copy of the stand-in server's data, sent on activation, login and sync. */
public final class ServerPrefs {

	private ServerPrefs() {
	}

	/** name, value, name, value... ; "device.gps.max.wait.time" 1 lets events go after a second without a fix. */
	public static void add(File data, String... nameValues) throws Exception {
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) p.append("  <P N=\"").append(nameValues[i]).append("\" V=\"").append(nameValues[i + 1]).append("\"/>\n");
		addRecords(data, p.toString());
	}

	/** Adds records (e.g. a form) to the data, as the office would enter them. */
	public static void addRecords(File data, String xml) throws Exception {
		String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).replace("</stub>", xml + "</stub>");
		Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
		data.setLastModified(System.currentTimeMillis() + 1000);
	}
}
