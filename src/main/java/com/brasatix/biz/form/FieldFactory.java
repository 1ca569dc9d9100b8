/*
 * Builds a UI input widget for a form field from its DATA_TYPE code, always constructing it on
 * NativeActivity.instance. Every built widget then gets the field's REQUIRED flag. Most types also
 * get DEFAULT_VALUE as their hint. Date, multi-select, cascade and unsupported types skip that
 * step; for date fields this keeps the hint set by newDateField. Camera and signature fields need
 * device support, and without it getItem returns null.
 */
package com.brasatix.biz.form;

import android.content.Context;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.ui.CameraField;
import com.brasatix.device.ui.CascadeField;
import com.brasatix.device.ui.CheckBoxField;
import com.brasatix.device.ui.CreditCardField;
import com.brasatix.device.ui.DateTimeField;
import com.brasatix.device.ui.InputField;
import com.brasatix.device.ui.InputField2;
import com.brasatix.device.ui.Item;
import com.brasatix.device.ui.ItemProvider;
import com.brasatix.device.ui.LabelField;
import com.brasatix.device.ui.MultiSelectField;
import com.brasatix.device.ui.SignatureField;
import com.brasatix.device.ui.SpinnerField;
import com.brasatix.device.ui.TextInputField;
import com.brasatix.device.ui.TextInputField2;
import com.brasatix.device.ui.UrlFieldView;

public class FieldFactory implements ItemProvider {

	/**
	 * The hint is a time in milliseconds written as decimal text. A blank or "-1" default uses the
	 * current time; any other default goes through DateUtils2.parseCompact(default, true) and
	 * getTime().
	 */
	private InputField2 newDateField(Context context, FormField formField, int dateTimeType) {
		InputField2 dateField = new DateTimeField(context, formField, dateTimeType);
		long currentDateTime = new java.util.Date().getTime();
		String defaultValue = formField.getString("DEFAULT_VALUE");
		dateField.setHint("" + (StringUtils.isBlank(defaultValue) || "-1".equals(defaultValue)
								? currentDateTime
								: DateUtils2.parseCompact(defaultValue, true).getTime()));
		return dateField;
	}
	
	/**
	 * Builds an item from a specified form field.
	 * 
	 * @return an item or null if it cannot be built
	 */
	@Override
	public Item getItem(FormField formField) {

		InputField2 item;
		// Starts true; each case whose hint must not be replaced by DEFAULT_VALUE clears it.
		boolean defaultSet = true;
		switch (formField.getInt("DATA_TYPE")) {
			case 2 :
			case 3 :
				item = new TextInputField(NativeActivity.instance, formField);
				break;
			case 115 :
				item = newDateField(NativeActivity.instance, formField, 0);
				defaultSet = false;
				break;
			case 116 :
				item = newDateField(NativeActivity.instance, formField, 1);
				defaultSet = false;
				break;		
			case 24 :
				item = new SpinnerField(NativeActivity.instance, formField);
				break;
			case 36 :
				item = new CheckBoxField(NativeActivity.instance, formField);
				break;
			case 42 :
				item = new TextInputField2(NativeActivity.instance, formField);
				break;
			case 100 :
				// Without a camera, item is null and the field is dropped.
				if (DeviceUtils.hasCamera()) {
					item = new CameraField(NativeActivity.instance, formField);
				} else {
					item = null;
				}
				break;
			case 113 :
				// A signature field is built only on touch-screen devices; on other devices this
				// case returns null.
				if (NativeActivity.instance.isTouchScreenDevice()) {
					item = new SignatureField(NativeActivity.instance, formField);
				} else {
					item = null;
				}
				break;
			case 114 :
				item = new UrlFieldView(NativeActivity.instance, formField);
				break;
			case 34 :
				item = new MultiSelectField(NativeActivity.instance, formField);
				defaultSet = false;
				break;
			case 119 :
				defaultSet = false;
				item = new CascadeField(NativeActivity.instance, formField);
				break;
			case 118 :
				item = new LabelField(NativeActivity.instance, formField);
				break;	
			case 130 :
                item = new CalculatedField(NativeActivity.instance, formField);
                break;
			case 132 :
				item = new CreditCardField(NativeActivity.instance, formField); 
				break;
			// Unknown codes still produce a field, showing the localized "forms.unsupported.field"
			// text, so they never lead to null.
			default :
				defaultSet = false;
				item = new InputField(NativeActivity.instance, formField, Localizer.getInstance().getString("forms.unsupported.field"));
				break;
		}
		
		// Only the camera and signature cases can reach here with null.
		if (null == item) 
			return null;
		
		item.setRequired(formField.getBoolean("REQUIRED"));
	
		// Example: DATA_TYPE 2 with DEFAULT_VALUE "abc" gets hint "abc"; for type 115 this is
		// skipped, so the date hint stays.
		if (defaultSet)
			item.setHint(formField.getString("DEFAULT_VALUE"));			
		return item;
	}
	
	/**
	 * Returns true as this item provider can provide items.
	 * 
	 * @return true
	 */
	@Override
	public boolean hasItems() {
		return true;
	}
}
