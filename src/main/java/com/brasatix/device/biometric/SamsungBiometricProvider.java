/*
 * Specialises AndroidBiometricProvider by answering false to usesBiometricManager(); all other
 * behaviour is inherited.
 */
package com.brasatix.device.biometric;

import android.content.Context;

/**
 * Fingerprints on Samsung devices whose biometrics BiometricManager does not report: the
 * fingerprint reader is used through FingerprintManager.
 */
public class SamsungBiometricProvider extends AndroidBiometricProvider {

	public SamsungBiometricProvider(Context context) {
		super(context);
	}

	@Override
	protected boolean usesBiometricManager() {
		return false;
	}
}
