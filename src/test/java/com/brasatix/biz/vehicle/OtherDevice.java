/*
 * Posts protocol requests to the test server as a second device would, so a test can change or
 * read server state outside the app. send wraps the element in the protocol root, posts it and
 * returns the whole reply body. activate builds on send: it posts the activation element and pulls
 * the numeric device id out of the reply.
 */
package com.brasatix.biz.vehicle;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Another device (or worker) talking to the stand-in server through the protocol, as the app does. */
public final class OtherDevice {

	/** Sends one request element and returns the reply. */
	public static String send(String url, String request) throws Exception {
		// Opens a new connection for every call and sets no timeouts, so a server that never
		// answers blocks the test.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		try (OutputStream out = c.getOutputStream()) {
			// The caller's element becomes the only child of the versioned root element and is
			// sent as UTF-8.
			out.write(("<ETMDMP V='2.0.1'>" + request + "</ETMDMP>").getBytes(StandardCharsets.UTF_8));
		}
		// A non-success HTTP status makes HttpURLConnection throw here, so an error reply reaches
		// the caller as an exception rather than as text.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Activates a new device with the sample code and returns its device id. */
	public static String activate(String url) throws Exception {
		// Takes the first run of digits after DID= with either quote style; a reply containing
		// DID="57" yields "57".
		Matcher m = Pattern.compile("DID=['\"](\\d+)").matcher(send(url, "<MDM2020 P='123456'/>"));
		if (!m.find()) throw new IllegalStateException("no device id");
		return m.group(1);
	}

	/**
	 * Private constructor: only the static methods are meant to be used.
	 */
	private OtherDevice() {
	}
}
