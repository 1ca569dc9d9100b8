/*
 * Composite task that sends the deactivation message, clears data, runs every service stop task
 * and exits, in that order.
 */
package com.brasatix.biz.auth;

import com.brasatix.device.Application;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.CompositeTask;

public class DeactivateDeviceTask extends CompositeTask {
	public DeactivateDeviceTask() {
		super("Deactivating Device");
		// stop the engine before the tasks run
		Application.getInstance().stopEngine();
		addTask(new DeactivateCommTask());
		// then go ahead with the other data clearing tasks
		addTask(new com.brasatix.device.system.ClearDataTask());
		addAll(ServiceManager.getInstance().getStopTasks());
		addTask(new com.brasatix.device.system.ExitTask());
	}
}
