/*
 * Edits free text or a number for a form field in an XEditText, with an optional label. The
 * constructor sets the input class from dataType, the size limit and the line limits. When the
 * view can scan, the debug flag is set and a camera exists, it also adds a barcode hint and a key
 * handler that starts scanning. The value is written with setHint and read with getTitle as the
 * raw text; getTitle first clears a lone ".".
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormField;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.TypefaceSpannableString;

public class TextInputField extends InputField2 {
	protected TextView labelView = null;
	protected XEditText inputView = null;
	private static int nextLabelId = 1;

	
	public TextInputField(Context context, int orderID, String title, int dataType, int size, int collapseOption, int minLines, int maxLines) {
		super(orderID, title);
		
		if(title != null && !title.equals("")) {
			labelView = new TextView(context);
			labelView.setId(nextLabelId);
			labelView.setPadding(2, 0, 0, 0);
			labelView.setGravity(Gravity.CENTER_VERTICAL);
			ViewStyler.getInstance().applyStyle(labelView, "inputfield.label");
			labelView.setTextColor(labelColor);
			labelView.setHorizontallyScrolling(false);
			labelView.setText(title + ":");			
			views.add(labelView);
		}
		
		inputView = new XEditText(context, true);
		inputView.setTextColor(textColor);
		inputView.setMaxSize(size);
		
		ViewStyler.getInstance().applyStyle(inputView, "inputfield.text");
		
		// The same three checks guard the key handler below, so the hint shows only where a scan
		// can start.
		if (inputView.canScan() && DeviceUtils.isDebugFlag() && DeviceUtils.hasCamera()) {
			TypefaceSpannableString tss = new TypefaceSpannableString(context.getString(R.string.barcode_hint_feature_phone), Typeface.NORMAL, 13f);
			inputView.setHint(tss);
		}

		// data type 3 is numeric, 2 is text
		if(dataType == 3) {
			inputView.setFieldType(InputType.TYPE_CLASS_NUMBER, collapseOption);	
			
			inputView.addTextChangedListener(new TextWatcher(){
				// Holds the text from before each change, saved in beforeTextChanged, for
				// onTextChanged to compare against.
				String previousText = "";
				
				public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {						
					if(previousText.equalsIgnoreCase(s.toString())){							
						if(s.equals(".")){
							inputView.setText(previousText);
						}
					}
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {						
					previousText = s.toString();
				}
				
				public void afterTextChanged(Editable s) {						
				}
			});			
		} else if(dataType == 2) {
			inputView.setFieldType(InputType.TYPE_CLASS_TEXT, collapseOption);
		}
		
		inputView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				if (inputView.canScan() && DeviceUtils.isDebugFlag() && DeviceUtils.hasCamera()) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
						// Acts on key release only, so one press registers the scan listener once
						// rather than on both down and up.
						if (event.getAction() == KeyEvent.ACTION_UP) {
							inputView.registerScanListener();
						}
					}
				}
				// return true if no further processing should be done on this event
				return false;
			}
		});

		if(inputView != null) {
			// A maximum of 1 means a single line; otherwise the text wraps within the given
			// minimum and maximum line counts.
			if(maxLines == 1) {
				inputView.setSingleLine(true);
			}   else {
				inputView.setSingleLine(false);
	
				inputView.setMinLines(minLines);
				inputView.setMaxLines(maxLines);
				if (!NativeActivity.instance.isTouchScreenDevice()) {
					inputView.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
				}
			}
				
			inputView.setFocusable(true);
			
			inputView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT, 1.0f));

			views.add(inputView);
		}
	}
	
	public TextInputField(Context context, FormField field) {
		// Both line limits read MIN_NUMBER_OF_LINES, default 1. With the key absent the field is
		// single-line; set to 3, it is exactly 3 lines tall.
		this(context, field.getInt("ID"), field.getString("NAME"), field.getInt("DATA_TYPE"), field.getSize(), field.getInt("EXTRA_DATA"), field.getIntOr("MIN_NUMBER_OF_LINES", 1), field.getIntOr("MIN_NUMBER_OF_LINES", 1));
	}
	
	@Override
	public void setHint(String str) {
		// A null hint leaves the current text alone.
		if (str == null) {
			return;
		}

		inputView.setText(str);
	}
	
	@Override
	public String getTitle() {
		// When the input type value is 3 and the trimmed text is only ".", the view is emptied
		// before reading, so the value is "".
		if( inputView.getInputType() == 3 && 
				inputView.getText().toString().trim().equalsIgnoreCase(".")) {
			inputView.setText("");
		}
		
		return inputView.getText().toString();
	}
	
	@Override
	public void setLabelText(String str) {
		labelView.setText(str);
	}
	
	@Override
	public void clear() {
		// Only moves focus; the text is not cleared.
		inputView.requestFocus();
	}
	
}
