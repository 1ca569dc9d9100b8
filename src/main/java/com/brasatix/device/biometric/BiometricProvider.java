/*
 * Abstracts the device's biometric check: a caller starts one with authenticate, which reports
 * through Callback, and may stop it early with cancel.
 */
package com.brasatix.device.biometric;

/**
 * A source of fingerprint (or other biometric) checks on the device.
 */
public interface BiometricProvider {

	/** @return true when the device has biometric hardware. */
	boolean isSupported();

	/** @return true when the hardware is there and the user has enrolled a biometric. */
	boolean isAvailable();

	/** Asks the user for a biometric; the result goes to the callback. */
	void authenticate(Callback callback);

	/** Stops a running check. */
	void cancel();

	/**
	 * BiometricLoginScreen acts on the first of these calls for each check and uses its done flag
	 * to ignore any later ones.
	 */
	interface Callback {
		void onAuthenticated();

		/** The check failed for good or was cancelled; message is shown to the user (may be null). */
		void onFailed(String message);
	}
}
