/*
 * Sets the localized shutdown text as the task message, then resets the application through
 * Application.reset.
 */
package com.brasatix.device.system;

import com.brasatix.device.Application;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.task.Task;

public class ExitTask extends Task{	
	public ExitTask() 
	{
		super("Exiting...");
	}

	@Override
	public void doWork()
	{
		setMessage(Localizer.getInstance().getString("exit.shutdown"));
		Application.getInstance().reset();
	}
}
