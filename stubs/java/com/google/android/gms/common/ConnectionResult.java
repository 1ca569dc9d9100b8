package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult: why a client could not connect. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int INTERNAL_ERROR = 8;

	private final int errorCode;
	private final String errorMessage;

	/**
	 * Takes no resolution PendingIntent, unlike Play services' ConnectionResult constructors.
	 */
	public ConnectionResult(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isSuccess() {
		return errorCode == SUCCESS;
	}

	@Override
	public String toString() {
		return "ConnectionResult{" + errorCode + ", " + errorMessage + "}";
	}
}
