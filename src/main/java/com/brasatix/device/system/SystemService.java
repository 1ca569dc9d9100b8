package com.brasatix.device.system;

import com.brasatix.device.system.service.Service;

public class SystemService extends Service 
{
	/**
	 * Protected Constructor
	 */
	protected SystemService()
	{
		super(null);
	}
}
