/*
 * Reads primitive values from a byte array. A null array is read as empty, so the first read ends
 * with an end-of-stream exception rather than a NullPointerException at construction.
 */
package com.brasatix.device.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** A DataInputStream over a byte array (e.g. a blob column). */
public class ByteArrayReader extends DataInputStream {

	public ByteArrayReader(byte[] data) {
		super(new ByteArrayInputStream(data == null ? new byte[0] : data));
	}
}
