package com.brasatix.device.hardware;

/**
 * Device hardware that a DeviceService runs while the app runs.
 */
public interface DeviceProvider {

	/** Starts using the hardware. */
	void start();

	/** Releases the hardware. */
	void stop();
}
