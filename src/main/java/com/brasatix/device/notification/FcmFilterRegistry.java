/*
 * Implements FilterRegistry by passing each registered filter straight to FCMReceiver.setListener,
 * with no list or checks of its own.
 */
package com.brasatix.device.notification;

import com.brasatix.device.communication.FilterRegistry;
import com.brasatix.device.communication.NotificationFilter;

public class FcmFilterRegistry implements FilterRegistry{

	@Override
	public void register(NotificationFilter filter) {
		FCMReceiver.setListener(filter);		
	}

}
