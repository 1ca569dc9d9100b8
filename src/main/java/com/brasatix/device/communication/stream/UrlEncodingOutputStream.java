/*
 * Wraps another stream so that each byte written is checked against a fixed set of ASCII
 * characters and, on a match, sent as its three-byte percent escape instead. Only write(int) is
 * overridden; OutputStream routes array writes through it byte by byte, so those are encoded too.
 * The inherited flush and close do nothing and leave the wrapped stream untouched.
 */
package com.brasatix.device.communication.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Percent-encodes reserved characters, spaces and line breaks before
 * passing them to the wrapped stream; all other bytes pass through unchanged.
 */
public class UrlEncodingOutputStream extends OutputStream {
	private static final byte[] PLUS			= "%2B".getBytes();
	private static final byte[] SPACE			= "%20".getBytes();
	private static final byte[] MINUS			= "%2D".getBytes();
	private static final byte[] SLASH			= "%2F".getBytes();
	private static final byte[] COLON			= "%3A".getBytes();
	private static final byte[] EQUALS			= "%3D".getBytes();
	private static final byte[] QUESTION		= "%3F".getBytes();
	private static final byte[] HASH			= "%23".getBytes();
	private static final byte[] CR				= "%0D".getBytes();
	private static final byte[] LF				= "%0A".getBytes();
	OutputStream out;
	public UrlEncodingOutputStream(OutputStream aOs) {
		super();
		out = aOs;
	}
	public void write(int aByte) throws IOException {
		// Compares the raw int value, e.g. writing the bytes of "a b=1" sends "a%20b%3D1".
		switch (aByte) {
		case '+':
			out.write(PLUS);
			break;	
		case ' ':
			out.write(SPACE);
			break;	
		case '-':
			out.write(MINUS);
			break;	
		case '/':
			out.write(SLASH);
			break;	
		case ':':
			out.write(COLON);
			break;	
		case '=':
			out.write(EQUALS);
			break;	
		case '?':
			out.write(QUESTION);
			break;	
		case '#':
			out.write(HASH);
			break;	
		case 13:
			out.write(CR);
			break;	
		case 10:
			out.write(LF);
			break;	
		default:
			out.write(aByte);
		}
	}
}
