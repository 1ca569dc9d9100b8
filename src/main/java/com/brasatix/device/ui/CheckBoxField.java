/*
 * Shows a boolean form field as a single checkbox labelled with the field label. Its value is read
 * as "1" or "0" and is set from "1" or "true".
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brasatix.biz.form.FormField;
import com.brasatix.device.resources.ViewStyler;

public class CheckBoxField extends InputField2 {
	private CheckBox checkBox = null;
	private boolean touched = false;

	public CheckBoxField(Context context, FormField field) {
		super(field.getInt("ID"), field.getString("NAME"));

		checkBox = new CheckBox(context);
		checkBox.setTextColor(labelColor);
		ViewStyler.getInstance().apply((TextView) checkBox, "inputfield.label");
		checkBox.setFocusableInTouchMode(true);
		checkBox.setText(label);
		checkBox.setHorizontallyScrolling(false);
		views.add(checkBox);

		// With a key pad, releasing Enter toggles the box and consumes the event.
		checkBox.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// button pressed
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					// toggle checked
					checkBox.setChecked(!checkBox.isChecked());
					return true;
				}

				return false;
			}

		});

		// Tracks a press in progress so the focus listener can tell that focus came from a tap. It
		// never consumes the event.
		checkBox.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					touched = true;
				}else if(touched){
					if(event.getAction() == MotionEvent.ACTION_UP){
						return false;
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE){
						return false;
					}
				}
				touched = false;
				return false;
			}
		});

		checkBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// A tap on an unfocused view that is focusable in touch mode only gives it focus,
				// so the toggle is done here to make the first tap count.
				if (hasFocus && v.isInTouchMode() && touched) {
					// toggle checked
					checkBox.setChecked(!checkBox.isChecked());
				}
				touched = false;
				if(focusListener != null) {
					focusListener.onFocusChange(v, hasFocus);
				}
			}
		});
	}

	@Override
	public void setHint(String text) {
		// Any other text, including "0", leaves the current state as it is.
		if ("1".equals(text) || "true".equals(text)) {
			checkBox.setChecked(true);
		}
	}

	@Override
	public String getTitle() {
		if (checkBox.isChecked()) {
			return "1";
		} else {
			return "0";
		}
	}

	@Override
	public void setLabelText(String text) {
		checkBox.setText(text);
	}

	@Override
	public void clear() {
		// Only moves focus to the checkbox; its checked state is kept.
		checkBox.requestFocus();
	}
}
