/*
 * Passes every write straight to the wrapped stream while counting all bytes written and keeping a
 * copy of only the first 5000 in memory, so the start of a request can be printed to standard
 * output afterwards. printMaskedSummary prints the same copy with each listed value replaced by
 * ########. Flush and close are forwarded to the wrapped stream.
 */
package com.brasatix.device.communication.stream;

import com.brasatix.collections.SortableList;
import com.brasatix.device.util.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LoggingOutputStream extends OutputStream {
	Logger2 logger;
	OutputStream out;
	/**
	 * The write methods cap this copy at 5000 bytes, while bytesWritten keeps counting past the
	 * cap.
	 */
	ByteArrayOutputStream buffer = new ByteArrayOutputStream(5000);
	int bytesWritten;
	public LoggingOutputStream( Logger2 aLogger, OutputStream aOs) {
		logger = aLogger;
		out = aOs;
	}
	/**
	 * Replaces each match, searching on after the text put in, so a replacement that holds aOld
	 * is not matched again; an empty aOld replaces nothing.
	 */
	private String replaceAll(String aOld, String aNew, String aSource) {
		int position = -1;
		boolean performedReplacement = aOld.length() > 0;
		String original = aSource;
		
		while(performedReplacement) {
			// The first search starts at 0 and later ones start just past the inserted text, e.g.
			// replacing "ab" with "xab" in "abab" gives "xabab", then searches from 3 and gives
			// "xabxab".
			position = original.indexOf(aOld, position < 0 ? 0 : position + aNew.length());
			if(position >= 0) {
				original = original.substring(0,position) + aNew + original.substring(position + aOld.length());
			} else {
				performedReplacement = false;
			}
		}
		return original;
	}
	public void printSummary() {
		System.out.println("ACME - Wrote " + bytesWritten + " bytes: " + new String(buffer.toByteArray())); 
	}
	public void printMaskedSummary(SortableList aProtectedItems) {
		String original = new String(buffer.toByteArray());
		// Each item is converted with String.valueOf and masked in turn, so later items also
		// search text that earlier items already masked.
		for(int i=0;i<aProtectedItems.size();i++) {
			original = replaceAll(String.valueOf(aProtectedItems.get(i)), "########", original);
		}
		System.out.println("ACME - Wrote " + bytesWritten + " bytes: " + original); 
	}
	
	public void close() throws IOException {
		out.close(); 
	}
	public void flush() throws IOException {
		out.flush();
	}
	public void write(int aByte) throws IOException {
		out.write(aByte);
		bytesWritten++;
		if (buffer.size() < 5000)
			buffer.write(aByte);
		
	}
	public void write(byte[] aBuffer) throws IOException {
		write(aBuffer,0,aBuffer.length);
	}
	public void write(byte[] aBuffer, int aOffset, int aLength) throws IOException {
		out.write(aBuffer, aOffset, aLength);
		bytesWritten+= aLength;
		// Copies only the part that fits under the cap, e.g. with 4990 bytes held and a 30-byte
		// write, 10 bytes are kept.
		if (buffer.size() < 5000)
			buffer.write(aBuffer, aOffset, Math.min(aLength, 5000 - buffer.size()));
	}
}
