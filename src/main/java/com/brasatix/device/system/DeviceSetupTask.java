/*
 * Builds a three-step composite task. The steps are added in this order: ClearDataTask; an inline
 * task that clears UserSettings and sets the Application's engine and user settings to null; then
 * an AuthTask running a new ActivationFlow. Activation is added last, after the step that empties
 * the stored settings.
 */
package com.brasatix.device.system;

import com.brasatix.biz.auth.ActivationFlow;
import com.brasatix.biz.auth.AuthTask;
import com.brasatix.device.Application;
import com.brasatix.device.system.service.task.CompositeTask;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.util.UserSettings;

/**
 * Takes the device back to its first setup, as when terms are declined: the stored data and
 * activation are cleared and the activation flow starts again, without ending the app.
 */
public class DeviceSetupTask extends CompositeTask {

	public DeviceSetupTask() {
		super("Device Setup");
		addTask(new ClearDataTask());
		addTask(new Task("Resetting Settings") {
			@Override
			protected void doWork() {
				UserSettings.clear();
				Application.getInstance().setEngine(null);
				Application.getInstance().setUserSettings(null);
			}
		});
		addTask(new AuthTask(new ActivationFlow()));
	}
}
