/*
 * Defines the byte link to a peripheral: connect, then write and flush, poll available and read,
 * and finally close or abort. Callers also use the implementing object as a lock.
 */
package com.brasatix.device.io;

import java.io.IOException;

/**
 * A byte link to a peripheral (PrintekCardReader talks to its reader through one). The object is
 * also the lock its users synchronize on.
 */
public interface Connection {
	/** Opens the link; ConnectionException when the peripheral can't be reached. */
	void connect() throws ConnectionException;

	boolean isConnected();

	void write(byte[] data) throws IOException;

	void flush() throws IOException;

	/** Bytes that can be read without blocking. */
	int available() throws IOException;

	/** Reads up to buffer.length bytes; -1 at the end of the stream. */
	int read(byte[] buffer) throws IOException;

	void close() throws IOException;

	/** Closes at once, ignoring errors (after a failure). */
	void abort();
}
