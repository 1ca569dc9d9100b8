/*
 * A ManagedService that passes null to its parent; its protected constructor limits creation to
 * subclasses and the package.
 */
package com.brasatix.device.system;

import com.brasatix.device.system.service.ManagedService;

public class SystemService extends ManagedService 
{
	/**
	 * Protected Constructor
	 */
	protected SystemService()
	{
		super(null);
	}
}
