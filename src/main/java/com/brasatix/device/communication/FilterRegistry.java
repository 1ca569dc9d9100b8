package com.brasatix.device.communication;

/**
 * Registry object on which filters are registered to receive notifications of
 * interest.
 * 
 */
public interface FilterRegistry {
	/**
	 * Register the given filter.
	 * 
	 * @param filter
	 *            the filter to be registered
	 */
	public void register(NotificationFilter filter);
}
