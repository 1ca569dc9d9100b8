package com.brasatix.device.ui;

import com.brasatix.biz.form.FormField;

/**
 * Supplies the Item shown for a FormField and reports whether any exist.
 */
public interface ItemProvider {

	Item getItem(final FormField field);

	boolean hasItems();

}
