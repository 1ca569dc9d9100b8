package com.brasatix.device.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormField;
import com.brasatix.collections.SortableList;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.StringUtils;

public class SpinnerField extends InputField2 implements AdapterView.OnItemSelectedListener {
	SortableList<String> options = null;
	/**
	 * -1 stands for no selection, and index 0 for the "none" entry.
	 */
	private int selectedIndex = -1;
	
	private TextView labelView;
	private Spinner spinner;
	
	private boolean touching = false;
	
	
	public SpinnerField(Context context, FormField field) {
		super(field.getInt("ID"), field.getString("NAME"));
		
		spinner = null;
		
		// Uses the base class's label; when it is null or empty, no label view is built.
		if(label != null && !label.equals("")) {
			labelView = new TextView(context);
			labelView.setId(1);
			labelView.setPadding(2, 0, 0, 0);
			labelView.setGravity(Gravity.CENTER_VERTICAL);
			labelView.setHorizontallyScrolling(false);
			ViewStyler.getInstance().applyStyle(labelView, "inputfield.label");
			labelView.setTextColor(labelColor);
			labelView.setText(label + ":");
			labelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
			views.add(labelView);
		}
		
		String opt = field.getString("FIELD_OPTIONS");
		// If the split gives "Red", "", "Blue", the options become none, Red, Blue.
		SortableList<String> strs = StringUtils.splitOnChar(opt, '\u007f');
		options = new SortableList<String>();
		
		options.add(Localizer.getInstance().localize("forms.list.none"));
		
		for(String str : strs) {
			if(!StringUtils.isEmpty(str)) 
				options.add(str);
		}
		
		spinner = new Spinner(context);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, options);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setOnItemSelectedListener(this);
		spinner.setFocusableInTouchMode(true);
		
		// If no selection was specified, select the last option by default.
		if (selectedIndex == -1) {
			selectedIndex = options.size() - 1;
		}
		
		spinner.setSelection(selectedIndex);
				
		// Same touch tracking as the focus listener below relies on; returning false keeps default
		// handling.
		spinner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touching = true;
				}
				else {
					if (touching && (event.getAction() == MotionEvent.ACTION_UP ||
							 event.getAction() == MotionEvent.ACTION_MOVE)) {
						return false;
					}
					touching = false;
				}
				return false;
			}
		});
		spinner.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				// A tap that takes focus in touch mode opens the dropdown right away instead of
				// needing a second tap.
				if (hasFocus && v.isInTouchMode() && touching) {
					spinner.performClick();
				}
				touching = false;
				
				if (focusListener != null) {
					focusListener.onFocusChange(v, hasFocus);
				}
								
			}
		});
		
		views.add(spinner);
	}
	
	/**
	 * Updates the mirror first, so the spinner's callback to onItemSelected sees the same position
	 * and stops there.
	 */
	public void setSelectedIndex(int newSelection) {
		selectedIndex = newSelection;
		spinner.setSelection(selectedIndex);
	}
		
	@Override
	public void setHint(String str) {
		// With options none, Red, Blue, the hint "Blue" selects 2. Text not in the list gives -1,
		// and getTitle then returns "".
		selectedIndex = options.indexOf(str);
		setSelectedIndex(selectedIndex);
	}
	
	@Override
	public String getTitle() {
		// The "none" entry at 0 and any out-of-range index both give an empty value.
		if(selectedIndex < 1 || selectedIndex >= options.size())
			return "";
		
		return options.get(selectedIndex);			
	}
	
	@Override
	public void setLabelText(String str) {
		// A null label is ignored, so the current text stays.
		if(str != null)	
			labelView.setText(str);
	}
	
	@Override
	public void clear() {
		spinner.requestFocus();
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// setSelectedIndex selects on the spinner, which reports the selection straight back
		// here: without this the form's spinner loops until the stack overflows.
		if (position != selectedIndex) setSelectedIndex(position);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Resets to -1, which getTitle reports as "".
		setSelectedIndex(-1);
	}
	
}
