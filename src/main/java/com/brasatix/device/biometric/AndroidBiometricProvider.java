/*
 * Implements BiometricProvider on the platform APIs. It uses BiometricManager and BiometricPrompt
 * when usesBiometricManager says so (from API 29), FingerprintManager from API 23, and nothing
 * below that. isSupported asks only for hardware, while isAvailable also needs enrolled
 * biometrics. authenticate checks isAvailable first, then reports success or failure to the
 * callback on the main thread. The CancellationSignal of the running request is kept so that
 * cancel can stop it.
 */
package com.brasatix.device.biometric;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;

import java.util.concurrent.Executor;

/**
 * Biometrics through Android's own BiometricManager/BiometricPrompt (Android 10 and 9) or
 * FingerprintManager (Android 6 to 8). Older devices have none.
 */
public class AndroidBiometricProvider implements BiometricProvider {

	protected final Context context;
	private CancellationSignal cancelSignal;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AndroidBiometricProvider(Context context) {
		this.context = context;
	}

	/** @return true to use BiometricManager and BiometricPrompt rather than FingerprintManager. */
	protected boolean usesBiometricManager() {
		// Protected so a subclass can choose the path; the base class answers true from API 29.
		return Build.VERSION.SDK_INT >= 29;
	}

	@Override
	public boolean isSupported() {
		if (usesBiometricManager()) {
			BiometricManager manager = context.getSystemService(BiometricManager.class);
			if (manager == null) {
				return false;
			}
			int status = manager.canAuthenticate();
			// Hardware that exists with nothing enrolled still counts as supported; isAvailable is
			// the stricter check.
			return status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
					&& status != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
		}
		FingerprintManager fingerprints = getFingerprintManager();
		return fingerprints != null && fingerprints.isHardwareDetected();
	}

	@Override
	public boolean isAvailable() {
		if (usesBiometricManager()) {
			BiometricManager manager = context.getSystemService(BiometricManager.class);
			return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
		}
		FingerprintManager fingerprints = getFingerprintManager();
		return fingerprints != null && fingerprints.isHardwareDetected() && fingerprints.hasEnrolledFingerprints();
	}

	@SuppressWarnings("deprecation")
	private FingerprintManager getFingerprintManager() {
		// FingerprintManager exists from API 23; below that there is none, and both checks return
		// false.
		if (Build.VERSION.SDK_INT < 23) {
			return null;
		}
		return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
	}

	@Override
	public void authenticate(final Callback callback) {
		// Returning after onFailed(null) also keeps the fingerprint branch from calling a null
		// FingerprintManager.
		if (!isAvailable()) {
			callback.onFailed(null);
			return;
		}
		cancelSignal = new CancellationSignal();
		if (Build.VERSION.SDK_INT >= 28 && usesBiometricManager()) {
			// The prompt is built on the running activity when there is one, otherwise on the
			// provider's context.
			Context prompter = NativeActivity.instance != null ? NativeActivity.instance : context;
			// Runs the prompt's callbacks on the main thread by posting them to the handler.
			Executor executor = new Executor() {
				@Override
				public void execute(Runnable command) {
					handler.post(command);
				}
			};
			BiometricPrompt prompt = new BiometricPrompt.Builder(prompter)
					.setTitle(Localizer.getInstance().getString("options.fingerprint.title"))
					.setNegativeButton(Localizer.getInstance().getString("confirm.cancel"), executor,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The cancel button reports a failure with no message.
									callback.onFailed(null);
								}
							})
					.build();
			prompt.authenticate(cancelSignal, executor, new BiometricPrompt.AuthenticationCallback() {
				@Override
				public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
					callback.onAuthenticated();
				}

				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString) {
					callback.onFailed(errString != null ? errString.toString() : null);
				}
			});
		} else {
			// No crypto object and flags 0; callbacks arrive on the main-thread handler.
			getFingerprintManager().authenticate(null, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {
				@Override
				public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
					callback.onAuthenticated();
				}

				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString) {
					callback.onFailed(errString != null ? errString.toString() : null);
				}
			}, handler);
		}
	}

	@Override
	public void cancel() {
		if (cancelSignal != null) {
			// Nulled after cancelling, so a second cancel does nothing.
			cancelSignal.cancel();
			cancelSignal = null;
		}
	}
}
