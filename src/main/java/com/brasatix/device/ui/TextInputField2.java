/*
 * Builds a numeric entry field that shows its value formatted as currency. Digits go into a hidden
 * EditText that is capped by a length filter of the given size. The visible XEditText only
 * displays StringUtils.formatCurrency of that raw text, and a key listener on it routes each key
 * into the hidden field and reformats. getTitle and setHint work on the raw, unformatted text.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.biz.form.FormField;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.StringUtils;

public class TextInputField2 extends InputField2 {
	EditText editText = null;
	protected TextView labelView = null;
	protected XEditText inputField = null;

	public TextInputField2(Context context, FormField formField) {
		this(context, formField.getInt("ID"), formField.getString("NAME"),
				formField.getSize());

	}

	public TextInputField2(Context context, int id, String label, int size) {
		super(id, label);
		// No label view is made for a null or empty label; setLabelText then has nothing to write
		// to.
		if (label != null && !label.equals("")) {
			labelView = new TextView(context);
			labelView.setId(1);
			labelView.setPadding(2, 0, 0, 0);
			labelView.setGravity(Gravity.CENTER_VERTICAL);
			ViewStyler.getInstance().applyStyle(labelView,
					"inputfield.label");
			labelView.setTextColor(labelColor);
			labelView.setText(label + ":");
			labelView.setHorizontallyScrolling(false);
			views.add(labelView);
		}

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(size);
		inputField = new XEditText(context, false) {
			@Override
			public InputConnection onCreateInputConnection(EditorInfo info) {
				// A plain, non-full-editor connection with phone input type keeps the soft
				// keyboard numeric-style. The visible field's own text is only ever set from the
				// formatted value.
				BaseInputConnection fic = new BaseInputConnection(this, false);
				info.inputType = InputType.TYPE_CLASS_PHONE;
				return fic;
			}
		};
		inputField.setCursorVisible(false);
		inputField.setTextColor(textColor);
		inputField.setSingleLine();
		ViewStyler.getInstance().applyStyle(inputField,
				"inputfield.text");

		// A device with a CLEAR key is treated as having a hardware keypad, which changes how Back
		// is handled.
		final boolean hasHardwareKeypad = KeyCharacterMap
				.deviceHasKey(KeyEvent.KEYCODE_CLEAR);

		editText = new EditText(context);
		editText.setFilters(FilterArray);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Keys typed into the visible field are mirrored into the hidden
		// numeric field, whose content is shown formatted.
		inputField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Navigation, Enter and, on keypad or touch devices, Back are left to normal
				// handling.
				if ((keyCode == KeyEvent.KEYCODE_DPAD_UP)
						|| (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
						|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
						|| ((hasHardwareKeypad || NativeActivity.instance
								.isTouchScreenDevice()) && (keyCode == KeyEvent.KEYCODE_BACK))) {
					return false;
				} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return false;
				} else if ((!hasHardwareKeypad && !NativeActivity.instance
						.isTouchScreenDevice())
						&& (keyCode == KeyEvent.KEYCODE_BACK)) {
					String content = editText.getText().toString();
					int length = content.length();
					if (length > 0) {
						content = content.substring(0, length - 1);
						editText.setText(content);
						inputField.setText(StringUtils.formatCurrency(content));
						return true;
					}
					return false;
				} else if (event.getMetaState() == 0
						&& (event.isPrintingKey() || keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
					// The cursor is moved to the end so each key appends. The length filter then
					// drops keys beyond the size.
					editText.setSelection(editText.getText().length());
					editText.dispatchKeyEvent(event);
					String content = editText.getText().toString();
					inputField.setText(StringUtils.formatCurrency(content));
					return true;
				} else if (KeyEvent.KEYCODE_DEL == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					String content = editText.getText().toString();
					int length = content.length();
					if (length > 0) {
						content = content.substring(0, length - 1);
					}
					editText.setText(content);
					inputField.setText(StringUtils.formatCurrency(content));
					return true;
				}
				return false;
			}
		});

		if (inputField != null) {
			inputField.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT, 1));
			views.add(inputField);
		}
	}

	@Override
	public void setHint(String text) {
		if(text == null) 
			return;
		// Null is ignored. Otherwise the hint becomes the actual value, and the length filter also
		// applies to it before it is formatted.
		editText.setText(text);
		String s = editText.getText().toString();
		inputField.setText(StringUtils.formatCurrency(s));
	}

	@Override
	public String getTitle() {
		// Returns the raw digits, not the formatted display text.
		return editText.getText().toString();
	}

	@Override
	public void setLabelText(String text) {
		labelView.setText(text);
	}

	@Override
	public void clear() {
		// Only moves focus to the visible field; the entered digits stay.
		inputField.requestFocus();
	}

}
