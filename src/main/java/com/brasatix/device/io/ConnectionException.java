/*
 * Subclasses IOException, so it passes through methods that declare IOException, such as
 * Connection's read and write.
 */
package com.brasatix.device.io;

import java.io.IOException;

/** A link to a peripheral (e.g. the Bluetooth card reader) could not be opened or was lost. */
public class ConnectionException extends IOException {
	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
