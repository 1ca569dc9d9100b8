/*
 * Form field that lets the user tick any number of options in a dialog and reports the choices as
 * one comma-joined string. The constructor splits the field's option text, keeps the non-empty
 * entries and sizes the selected flags to match, so options and selected always share indices.
 * setHint preselects entries. The dropdown button opens a multi-choice dialog that writes straight
 * into selected, and OK refreshes the button caption. getTitle reads the result back out.
 */
package com.brasatix.device.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brasatix.biz.form.FormField;
import com.brasatix.collections.SortableList;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.StringUtils;

import java.util.StringTokenizer;

public class MultiSelectField extends InputField2 implements View.OnClickListener {

	
	SortableList<String> options;
	boolean[] selected;
	private Button dropdownButton;
	private TextView labelView = null;

	public MultiSelectField(Context context, FormField fld) {
		super(fld.getInt("ID"), fld.getString("NAME"));
		// The label view is only built for a non-empty name, so labelView stays null when the field
		// has no name.
		if (label != null && !label.equals("")) {
			labelView = new TextView(context);
			labelView.setId(1);
			labelView.setPadding(2, 0, 0, 0);
			labelView.setGravity(Gravity.CENTER_VERTICAL);
			labelView.setHorizontallyScrolling(false);
			ViewStyler.getInstance().applyStyle(labelView, "inputfield.label");
			labelView.setTextColor(labelColor);
			labelView.setText(label+":");
			labelView.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, 1));
			views.add(labelView);
		}
		String opts = fld.getString("FIELD_OPTIONS");
		// Options are separated by character 127. Empty pieces are dropped below, so no blank rows
		// reach the dialog.
		SortableList<String> optsArray = StringUtils.splitOnChar(opts, (char)127);
		options = new SortableList<String>();
		for(String s: optsArray) {
			if(!StringUtils.isEmpty(s)) {
				options.add(s);
			}
		}
		// There is one flag per kept option, and all start false. selected[i] always refers to
		// options.get(i).
		selected = new boolean[options.size()];
		dropdownButton = new Button(context);
		dropdownButton.setBackgroundResource(android.R.drawable.btn_dropdown);
		dropdownButton.setOnClickListener(this);
		dropdownButton.setFocusableInTouchMode(true);
		//A tap that only gives the button focus still opens the dialog
		dropdownButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// Records that a finger went down. The focus listener reads this flag to tell
					// a focus gain caused by a press from other focus changes.
					pressed = true;
					return false;
				}
				if(pressed) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						return false;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return false;
					}
				}
				// Any other action, such as a cancel, clears the flag.
				pressed = false;
				return false;
			}
		});
		dropdownButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					if(v.isInTouchMode()) {
						if(pressed){
							dropdownButton.performClick();		
						}
					}
				}
				// The flag is consumed by any focus change, so a later focus gain without a new
				// press does not open the dialog.
				pressed = false;
				if (focusListener != null) {
					focusListener.onFocusChange(v, hasFocus);
				}
			}
		});
		views.add(dropdownButton);
	}
	
	boolean pressed;

	private void updateButtonText() {
		String text = Localizer.getInstance().getString("forms.multiselect.no.item.selected");
		int count = 0;
		// Counts the set flags. With three ticked, the caption becomes "3 " followed by the
		// localized selected text; with none, it keeps the no-item text.
		for(boolean b: selected) {
			if(b) {
				count++;
			}
		}
		if(count > 0) {
			text = count + " "+ Localizer.getInstance().getString("forms.multiselect.item.selected");
		}
		dropdownButton.setText(text);
	}
	
	@Override
	public void setHint(String hint) {
		// The hint is a comma list of option texts, and each token must equal an option exactly.
		// Unknown tokens are ignored, and flags are only set, never cleared, so earlier ticks
		// remain.
		StringTokenizer st = new StringTokenizer(hint, ",");
		while(st.hasMoreTokens()) {
			String option = st.nextToken();
			int i = options.indexOf(option);
			if(i > -1) {
				selected[i] = true;
			}
		}
		updateButtonText();
	}


	@Override
	public String getTitle() {
		StringBuffer sb = new StringBuffer();
		// Joins ticks in option order, not click order. For example, flags on B and D give "B,D"
		// after the trailing comma is cut. With nothing ticked, the result is empty.
		for(int i = 0; i < selected.length; ++i) {
			if(selected[i]) {
				sb.append(options.get(i));
				sb.append(",");
			}
		}
		String s = sb.toString();
		if(s.endsWith(",")) {
			s = s.substring(0, s.length()-1);
		}
		return s;
	}

	@Override
	public void clear() {
		// Only moves focus to the button; the selected flags are left unchanged.
		dropdownButton.requestFocus();
	}


	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setTitle(label);
		String[] strOpts = new String[options.size()];
		strOpts = options.toArray(strOpts);
		// The dialog gets the live selected array and its listener writes each toggle into it.
		// Ticks therefore persist, while only OK refreshes the caption.
		builder.setMultiChoiceItems(strOpts, selected, 	
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						selected[which] = isChecked;
					}
				});
		builder.setCancelable(false);
		builder.setPositiveButton(Localizer.getInstance().getString("confirm.ok"), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateButtonText();
					}
	            });
		builder.show();
	}


	@Override
	public void setLabelText(String text2) {
		// labelView is only created when the field had a non-empty name, so this call needs that
		// case.
		if(text2 != null) {
			labelView.setText(text2);
			// label is kept in step, so the next dialog title shows the new text.
			label = text2;
		}
	}
	
	
}
