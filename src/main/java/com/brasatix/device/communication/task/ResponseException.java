/*
 * Carries a numeric status code with the error message; RedirectException fixes that code at 307
 * and adds the redirect location.
 */
package com.brasatix.device.communication.task;

import java.io.IOException;

public class ResponseException extends IOException {

	public int statusCode;

	public ResponseException(String reason, int statusCode) {
		super(reason);
		this.statusCode = statusCode;
	}

	public static class RedirectException extends ResponseException {

		public String location;

		public RedirectException(String reason, String location) {
			super(reason, 307);
			this.location = location;
		}
	}

}
