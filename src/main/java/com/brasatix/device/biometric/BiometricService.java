/*
 * Wraps a BiometricProvider as a managed service and keeps the biometric login choice in
 * UserSettings under two flags: is.biometric.enabled, the setting in force, and
 * is.biometric.checked, the login screen's box. setOptedIn changes only the box, and onLoggedIn
 * later copies the box into the enabled flag. When login stays off, onLoggedIn also removes the
 * kept password "upw". The message key is mutable state that the screens share.
 */
package com.brasatix.device.biometric;

import com.brasatix.device.system.service.ManagedService;
import com.brasatix.device.util.UserSettings;

/**
 * Fingerprint login: whether the device can do it, whether the user turned it on
 * ("is.biometric.enabled") or ticked it on the login screen ("is.biometric.checked"), and the
 * session rules that follow from it: with biometric login on, the password is kept so that a
 * fingerprint can stand in for typing it, also when the server cannot be reached.
 */
public class BiometricService extends ManagedService {

	private static final String DEFAULT_MESSAGE_KEY = "biometric.login.message";

	private final BiometricProvider provider;
	/**
	 * Starts at the default key. setMessageKey replaces it, as the login screen does on a failure,
	 * and nothing here resets it.
	 */
	private String messageKey = DEFAULT_MESSAGE_KEY;

	public BiometricService(BiometricProvider provider) {
		super("BiometricService");
		this.provider = provider;
	}

	@Override
	public void start() {
		super.start();
		setState(IDLE);
	}

	@Override
	public void stop() {
		super.stop();
		// Cancelling on stop ends any check still running when the service shuts down.
		provider.cancel();
		setState(STOPPED);
	}

	public BiometricProvider getProvider() {
		return provider;
	}

	/** @return true when the device has biometric hardware. */
	public boolean isSupported() {
		return provider.isSupported();
	}

	/** @return true when a biometric is enrolled and can be checked. */
	public boolean isAvailable() {
		return provider.isAvailable();
	}

	public boolean isEnabled() {
		return UserSettings.getBoolean("is.biometric.enabled", false);
	}

	/** Turns biometric login on or off; the login screens' box follows it. */
	public void setEnabled(boolean enabled) {
		UserSettings.setBoolean("is.biometric.enabled", enabled);
		// Both flags are written, so enabling from the options screen also ticks the login box,
		// and disabling clears it.
		UserSettings.setBoolean("is.biometric.checked", enabled);
	}

	public boolean isChecked() {
		return UserSettings.getBoolean("is.biometric.checked", false);
	}

	/** Records the choice the user made on the login screen; it takes effect on login. */
	public void setOptedIn(boolean optedIn) {
		UserSettings.setBoolean("is.biometric.checked", optedIn);
	}

	/** @return the key of the text the login screen shows about biometric login. */
	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getDefaultMessageKey() {
		return DEFAULT_MESSAGE_KEY;
	}

	/** @return true when a fingerprint may replace the server check of the PIN. */
	public boolean canLoginOffline() {
		return isEnabled() && isAvailable();
	}

	/** @return true when the password is to be kept for biometric login. */
	public boolean isPasswordStoreEnabled() {
		return isEnabled();
	}

	/**
	 * After a login the choice ticked on the login screen takes effect; with biometric login off,
	 * no password is kept.
	 */
	public void onLoggedIn() {
		if (isAvailable()) {
			// Example: with the box ticked and a biometric available, enabled becomes true and upw
			// stays; with the box cleared, enabled becomes false and upw is removed. Without an
			// available biometric, the enabled flag keeps its old value.
			setEnabled(isChecked());
		}
		if (!isEnabled()) {
			UserSettings.removeSetting("upw");
		}
	}
}
