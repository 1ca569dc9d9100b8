/*
 * Writes primitive values into memory. toByteArray flushes first, then returns the bytes written
 * so far, as a new array on every call.
 */
package com.brasatix.device.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** A DataOutputStream into memory; toByteArray gives what was written so far. */
public class ByteArrayWriter extends DataOutputStream {

	public ByteArrayWriter() {
		super(new ByteArrayOutputStream());
	}

	public byte[] toByteArray() {
		try {
			flush();
		} catch (java.io.IOException e) {
			// a ByteArrayOutputStream does not fail
		}
		return ((ByteArrayOutputStream) out).toByteArray();
	}
}
