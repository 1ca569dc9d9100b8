/*
 * Adapts HttpURLConnection to the NetworkConnection interface. openConnection builds the
 * connection for a URL, and callers then set the method and headers. They write the body through
 * getOutputStream and read the reply through getInputStream, which turns the status code into a
 * stream or an exception. close then disconnects.
 */
package com.brasatix.device.communication;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.brasatix.device.util.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class AndroidHttpConnection implements NetworkConnection {

	/**
	 * Null until openConnection runs; each instance method except close dereferences it.
	 */
	HttpURLConnection connection;
	OutputStream outputStream = null;
	InputStream inputStream = null;
	URL url = null;
	private static final Logger2 logger = Logger2.getLogger("NetworkIO");

	/**
	 * Null-tolerant close helpers: any Throwable from closing is printed and swallowed, so cleanup
	 * carries on.
	 */
	public static void closeStream(InputStream inStream) {
		if (inStream != null) {
			try {
				inStream.close();
			} catch (Throwable ex) {
				ThrowableExtension.printStackTrace(ex);
			}
		}
	}

	public static void closeStream(OutputStream outStream) {
		if (outStream != null) {
			try {
				outStream.close();
			} catch (Throwable ex) {
				ThrowableExtension.printStackTrace(ex);
			}
		}
	}

	public static void closeConnection(HttpURLConnection con) {
		logger.debug("AndroidHttpConnection", "Going to close connection " + con);
		if (con != null) {
			try {
				logger.info("AndroidHttpConnection", "Closing connection " + con);
				con.disconnect();
			} catch (Throwable ex) {
				ThrowableExtension.printStackTrace(ex);
			}
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return connection.getOutputStream();
	}

	/**
	 * Only creates the connection object and sends no request yet, so the method and headers can
	 * still be set. A malformed URL throws MalformedURLException, which is an IOException.
	 */
	public void openConnection(String url) throws IOException {
		this.url = new URL(url);
		this.connection = (HttpURLConnection) this.url.openConnection();
		this.connection.setDoOutput(true);
		this.connection.setDoInput(true);
	}

	@Override
	public void setRequestHeader(String name, String value) {
		connection.setRequestProperty(name, value);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Reading the status sends the request if it has not gone out yet. Only 200 yields the
		// body. A 302 throws a RedirectException carrying the Location header, and any other code,
		// including other 2xx codes such as 204, throws IOException.
		int responseCode = this.connection.getResponseCode();

		if (responseCode == 302) {
			throw new com.brasatix.device.communication.task.ResponseException.RedirectException(
					"Moved Temporarily", connection.getHeaderField("location"));
		} else if (responseCode == 200) {
			return this.connection.getInputStream();
		} else {
			throw new IOException("Invalid Android HTTP response code: "
					+ responseCode);
		}
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		this.connection.setRequestMethod(method);
	}

	@Override
	public void close() {
		try {
			closeStream(this.outputStream);
			closeStream(this.inputStream);
			closeConnection(this.connection);
		} catch (Exception e) {
			logger.error("AndroidHttpConnection", "Error closing HTTP connection", e);
		}

	}
}
