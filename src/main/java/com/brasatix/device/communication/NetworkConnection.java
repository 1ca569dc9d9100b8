/*
 * Transport-neutral HTTP-style connection: callers set the method and headers, write the request
 * body, read the reply, and close the connection when done.
 */
package com.brasatix.device.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

public interface NetworkConnection extends Closeable {

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void setRequestHeader(String field, String value);

	public abstract InputStream getInputStream() throws IOException;

	public abstract void setRequestMethod(String method)
			throws ProtocolException;

}
