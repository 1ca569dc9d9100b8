/*
 * A task whose only work is Application.resumeEngine, labeled as disabling the motion detection
 * service.
 */
package com.brasatix.device.system;

import com.brasatix.device.Application;
import com.brasatix.device.system.service.task.Task;

public class DisableMotionDetectionTask extends Task {

	public DisableMotionDetectionTask() 
	{
		super("Disabling Motion Detection Service...");
		
	}
	
	@Override
	protected void doWork() {
		Application.getInstance().resumeEngine();
	}

}
