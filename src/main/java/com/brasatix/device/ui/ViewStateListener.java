/*
 * Callback given a view's name through onViewChanged when the view changes.
 */
package com.brasatix.device.ui;

public interface ViewStateListener {
	public void onViewChanged(String viewName);
}
