package com.brasatix.device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Changes a setting ({@code <P N V/>}) in the test's copy of the stand-in server's data before the app gets it. */
public final class ServerData {

	private ServerData() {
	}

	public static void set(File data, String name, String value) throws IOException {
		set(data, "P", name, value);
	}

	/** A device property ({@code <DPROP N V/>}, sent on the property download). */
	public static void setDeviceProperty(File data, String name, String value) throws IOException {
		set(data, "DPROP", name, value);
	}

	private static void set(File data, String tag, String name, String value) throws IOException {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		String p = "<" + tag + " N=\"" + name + "\" V=\"" + value + "\"/>";
		String old = "<" + tag + " N=\"" + name + "\" V=\"[^\"]*\"/>";
		xml = xml.matches("(?s).*" + old + ".*") ? xml.replaceFirst(old, p) : xml.replaceFirst("<" + tag + " ", p + "<" + tag + " ");
		Files.write(data.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}
}
