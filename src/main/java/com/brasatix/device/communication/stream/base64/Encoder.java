/*
 * Base64-encodes bytes as they arrive. write collects them into group until three are held, then
 * writeGroup emits four alphabet characters. flush emits a partial group with '=' padding before
 * flushing the wrapped stream, so a mid-stream flush starts a new padded segment.
 */
package com.brasatix.device.communication.stream.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64-encodes what is written to it into the wrapped stream (a media chunk into a
 * UrlEncodingOutputStream, CameraService.streamMedia). Bytes are encoded in groups of three;
 * flush() pads and writes an incomplete group, so each flushed block is a complete Base64 segment.
 */
public class Encoder extends OutputStream {
	private static final byte[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	private final OutputStream out;
	private final int[] group = new int[3];
	private int count = 0;

	public Encoder(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		// Masking keeps negative bytes in 0..255, so the shifts in writeGroup index the alphabet
		// correctly.
		group[count++] = b & 0xff;
		if (count == 3) {
			writeGroup();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(b[i]);
		}
	}

	/** Writes the pending group padded with '=' and flushes the wrapped stream. */
	@Override
	public void flush() throws IOException {
		if (count > 0) {
			writeGroup();
		}
		out.flush();
	}

	private void writeGroup() throws IOException {
		int b0 = group[0];
		int b1 = count > 1 ? group[1] : 0;
		int b2 = count > 2 ? group[2] : 0;
		out.write(ALPHABET[b0 >> 2]);
		out.write(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
		// Example: one pending byte 0x4D gives indices 19 and 16, 'T' and 'Q', followed by "==".
		out.write(count > 1 ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
		out.write(count > 2 ? ALPHABET[b2 & 0x3f] : '=');
		count = 0;
	}
}
