/*
 * Clears the persistence store with two clearStore calls, the first with only the first flag set
 * and the second with only the second.
 */
package com.brasatix.device.system;

import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;

public class ClearDataTask extends Task {	
	public ClearDataTask() 
	{
		super("Clearing all Data");
	}

	@Override
	protected void doWork() {
		ServiceManager.getInstance().getPersistenceService().clearStore(true, false);
		ServiceManager.getInstance().getPersistenceService().clearStore(false, true);
	}
}
