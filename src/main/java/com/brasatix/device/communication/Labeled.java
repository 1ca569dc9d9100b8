package com.brasatix.device.communication;

/**
 * An object that can be labeled externally.
 * 
 */
public interface Labeled {
	/**
	 * Returns the external label for this object.
	 */
	public String getLabel();
}
