/*
 * Holds one Date for a form field and shows it as a button labelled with the formatted date (mode
 * 0) or time (mode 1). A press opens the platform date or time picker seeded from the current
 * value. The picker calls back onDateSet or onTimeSet, which replace the value and relabel the
 * button. setHint loads the value from a string of epoch milliseconds. The touch and focus
 * listeners share the touching flag so that a tap which also moves focus opens the picker.
 */
package com.brasatix.device.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormField;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.DateFormatter;

import java.util.Calendar;
import java.util.Date;

public class DateTimeField extends InputField2 
	implements DatePickerDialog.OnDateSetListener,
	TimePickerDialog.OnTimeSetListener,
	View.OnClickListener {
	
	protected TextView labelView = null;
	protected Button button = null;
	
	/**
	 * Starts at the current moment, so a new field shows today or now.
	 */
	private Date dateValue = null;
	private int mode = 0;
	
	
	public DateTimeField(Context context, FormField field, int mode) {
		super(field.getInt("ID"), field.getString("NAME"));
		
		dateValue = new Date();
		
		// Any other mode is treated as 0. The field keeps its default 0, and the parameter, which
		// picks the icon below, is reset to 0.
		if(mode == 0 || mode == 1) {
			this.mode = mode;
		} else {
			mode = 0;
		}
		
		String label = field.getString("NAME");
		if(label != null && !label.equals("")) {
			labelView = new TextView(context);
			labelView.setId(1);
			labelView.setPadding(2, 0, 0, 0);
			labelView.setGravity(Gravity.CENTER_VERTICAL);
			ViewStyler.getInstance().applyStyle(labelView, "inputfield.label");
			labelView.setTextColor(labelColor);
			labelView.setText(label + ":");
			labelView.setHorizontallyScrolling(false);
			views.add(labelView);
		}

		button = new Button(context);
		button.setTextColor(textColor);

		ViewStyler.getInstance().applyStyle((TextView) button, "inputfield.text");
		
		if(mode == 0) {
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.datetime_calendar), null);
		} else {
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.datetime_clock), null);
		}
		
		button.setFocusableInTouchMode(true);
		// DOWN sets touching, and UP or MOVE during a touch keep it; any other action clears it.
		// Returning false lets normal click handling go on.
		button.setOnTouchListener(new View.OnTouchListener() {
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
		button.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				// In touch mode the first tap on a view focusable in touch mode only takes focus.
				// Clicking here opens the picker on that same tap. The change is then passed on to
				// the base class's focusListener.
				if (hasFocus && v.isInTouchMode() && touching) {
					button.performClick();
				}
				
				touching = false;
				
				if (focusListener != null) {
					focusListener.onFocusChange(v, hasFocus);
				}
			}
		});
		button.setFocusable(true);
		button.setText(getTitle());
		button.setClickable(true);
		button.setOnClickListener(this);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
		
		views.add(button);
	}
	
	
	@Override
	public void setHint(String str) {
		// A string that is not a whole number throws NumberFormatException; "0" gives the epoch
		// instant.
		long epochMillis = Long.parseLong(str);		// milliseconds since Jan 1 1970
		dateValue = new Date(epochMillis);
		button.setText(getTitle());
	}
	
	@Override
	public String getTitle() {
		if(mode == 0) {
			return DateFormatter.formatDate(dateValue);
		} else {
			return DateFormatter.formatTime(dateValue);
		}
	}
	
	@Override
	public void setLabelText(String text) {
		labelView.setText(text);
	}
	
	@Override
	public void clear() {
		// Only moves focus; the date is not reset.
		button.requestFocus();
	}
	
	public Date getDate() {
		return dateValue;
	}


	@Override
	public void onClick(View view) {
		button.requestFocus();
		
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, as DatePickerDialog expects, so the fields pass straight
		// through.
		calendar.setTime(dateValue);
		
		Dialog picker = mode == 0 ? 
				new DatePickerDialog(view.getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)) : 
				new TimePickerDialog(view.getContext(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24Hour);
		
		picker.show();
	}

	/**
	 * Private and never assigned, so it keeps false and the time picker uses a 12-hour clock.
	 */
	private boolean is24Hour;
	private boolean touching = false;
	
	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		// The calendar starts from now, not from dateValue, so the time of day becomes the current
		// one. A value at 09:00 with a new date picked at 14:30 ends at 14:30 on that date.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);
		dateValue = calendar.getTime();
		button.setText(getTitle());
	}
	
	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int minute) {
		// Likewise the date part becomes today's, and seconds stay at the current ones.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		dateValue = calendar.getTime();
		button.setText(getTitle());
	}


	

}
