/*
 * Creates network connections and reports whether any network is currently available.
 */
package com.brasatix.device.communication;

import java.io.IOException;

public interface ConnectionFactory {

	NetworkConnection openConnection(String address) throws IOException;

	void setTimeout(long waitTime);


	boolean isNetworkAvailable();
}
