/*
 * Decodes Base64 text with Android's Base64 in DEFAULT mode.
 */
package com.brasatix.device.communication.stream;

import android.util.Base64;

/**
 * Base64 decoding of push-notification payloads (NotificationService.parseMessage).
 */
public final class Decoder {

	private Decoder() {
	}

	/** Decodes Base64 text; line breaks and other whitespace in it are skipped. */
	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
