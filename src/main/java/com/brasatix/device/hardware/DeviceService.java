/*
 * Ties a DeviceProvider's lifetime to the managed service: start starts the provider and then
 * marks the service IDLE, and stop stops it and marks the service STOPPED.
 */
package com.brasatix.device.hardware;

import com.brasatix.device.system.service.ManagedService;

/**
 * Runs a DeviceProvider for as long as the service runs.
 */
public class DeviceService extends ManagedService {

	private final DeviceProvider provider;

	public DeviceService(DeviceProvider provider) {
		super("DeviceService");
		this.provider = provider;
	}

	@Override
	public void start() {
		super.start();
		provider.start();
		setState(IDLE);
	}

	@Override
	public void stop() {
		super.stop();
		provider.stop();
		setState(STOPPED);
	}
}
