package com.brasatix.device.ui;

/**
 * Read-only list entry: title, subtitle, description, count and selection flag.
 */
public interface Item {

	String getTitle();

	String getSubtitle();

	String getDescription();

	int getCount();

	boolean isSelected();

}
