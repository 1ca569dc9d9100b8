package com.brasatix.device.communication;

import com.brasatix.device.notification.Notification2;

/**
 * A filter for notifications.
 * 
 */
public interface NotificationFilter {
	/**
	 * Whether or not to accept the given notification.
	 * 
	 * @param n
	 *            the notification to be evaluated
	 * @return true to accept, false otherwise
	 */
	public boolean accept(Notification2 n);
}
