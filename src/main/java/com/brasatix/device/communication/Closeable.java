package com.brasatix.device.communication;

/**
 * An object that can be closed.
 * 
 */
public interface Closeable {
	/**
	 * Close the connection and release any resources.
	 */
	public void close();
}
