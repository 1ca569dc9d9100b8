/*
 * Composite task that runs the system data-clearing task, then every stop task from
 * ServiceManager, then an exit task, in that order.
 */
package com.brasatix.biz.auth;

import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.CompositeTask;

/**
 * runs the data clearing tasks of all services
 */
public class ClearDataTask extends CompositeTask {

	public ClearDataTask() {
		super("Clearing Data");
		addTask(new com.brasatix.device.system.ClearDataTask());
		addAll(ServiceManager.getInstance().getStopTasks());
		addTask(new com.brasatix.device.system.ExitTask());
	}

}
