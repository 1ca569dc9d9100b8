/*
 * Checks a trip distance field as the user types, and after each edit updates how the start-trip
 * or end-trip button under a shared root view looks and whether it is enabled. The constructor
 * gathers each button's text, icon and clickable view into a holder and sets it as the root's tag.
 * installFilter then gives the field a filter that allows at most six integer digits and one
 * decimal digit. When watching is on, each edit posts a delayed check that enables or greys out
 * the start button in mode 1, and the end button in any other mode.
 */
package com.brasatix.biz.mileage;

import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.util.StringUtils;

public class TripDistanceInput {
	private EditText input;
	private View root;
	private int mode = 0;
	private boolean watchEnabled = true;
	private ButtonViews views;
	/**
	 * Set once a non-blank value has enabled the button, and cleared when the text becomes blank
	 * again. The enabling step therefore runs only on the change from blank to filled, not after
	 * every keystroke.
	 */
	private boolean pendingUpdate = false;

	public TripDistanceInput(EditText input, View root, int mode, boolean watching) {
		this.input = input;
		this.mode = mode;
		this.root = root;
		this.watchEnabled = watching;

		if (views == null) {
			views = new ButtonViews();

			views.startText = (TextView) root.findViewById(R.id.start_button_text);
			views.startIcon = (ImageView) root.findViewById(R.id.start_button_icon);
			views.startButton = (Button) root.findViewById(R.id.mileage_starttrip_startButton);
			
			views.endText = (TextView) root.findViewById(R.id.end_button_text);
			views.endIcon = (ImageView) root.findViewById(R.id.end_button_icon);
			views.endLayout = (LinearLayout) root.findViewById(R.id.end_trip_button_layout);

			root.setTag(views);
		}
	}

	/**
	 * The check is posted 300 ms later on the field's own view because it is called from inside
	 * the input filter, before the edit is applied, and must read the resulting text. A value that
	 * is blank or only a dot counts as empty.
	 */
	private void scheduleStateUpdate() {
		input.postDelayed(new Runnable() {
			public void run() {
				String value = input.getText().toString();
				if (StringUtils.isBlank(value) || ".".equals(value.trim())) {
					pendingUpdate = false;
					// mode 1: start trip
					if (mode == 1) {
						views.startButton.setEnabled(false);
						views.startText.setTextColor(Color.parseColor("#747678"));
						views.startIcon.setImageResource(R.drawable.ico_start_disabled);
					} else {
						// With an empty value, the end button stays enabled for the commuter
						// distance field and is greyed out for every other field.
						if (input.equals(root.findViewById(R.id.mileage_endtrip_commuter_distance_value))) {
							views.endLayout.setEnabled(true);
							views.endText.setTextColor(Color.parseColor("#000000"));
							views.endIcon.setImageResource(R.drawable.ico_end);
						} else {
							views.endLayout.setEnabled(false);
							views.endText.setTextColor(Color.parseColor("#747678"));
							views.endIcon.setImageResource(R.drawable.ico_end_disabled);
						}
					}
				}

				else if (value.length() > 0 && pendingUpdate == false) {
					pendingUpdate = true;
					if (mode == 1){
						views.startButton.setEnabled(true);
						views.startText.setTextColor(Color.parseColor("#000000"));
						views.startIcon.setImageResource(R.drawable.ico_start);
					}else {
						views.endLayout.setEnabled(true);
						views.endText.setTextColor(Color.parseColor("#000000"));
						views.endIcon.setImageResource(R.drawable.ico_end);
					}
				}
			}
		}, 300);
	}

	public void installFilter() {

		InputFilter[] filters = { new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				System.out.println("<-- TripTextWatcher : source : " + source + " start: " + start
						+ " end: " + end + " dest: " + dest.toString() + " dstart: " + dstart
						+ " dend: " + dend);

				// An empty source range means characters are being removed. Removing index 6 of an
				// eight-character value that holds a dot, such as the dot in 123456.7, would leave
				// 1234567. That has more integer digits than allowed below, so the range is
				// replaced with a dot and the text stays the same.
				if (end - start == 0) { //DELETE OPERATION
					if (dest.toString().length() == 8 && dest.toString().contains(".")
							&& dstart == 6 && dend == 7) { // NOT ALLOWED								
						return ".";
					}
				
					// Need to update view state
					if(watchEnabled){
						scheduleStateUpdate();
					}

					return null; //NOT REJECTED
				} else {
					String newString = null;
					if (dstart >= dest.toString().length()) {
						newString = dest.toString() + source.subSequence(start, end);
					} else if (dend >= dest.toString().length()) {
						newString = dest.toString().substring(0, dstart)
								+ source.subSequence(start, end);
					} else {
						newString = dest.toString().substring(0, dstart)
								+ source.subSequence(start, end)
								+ dest.toString().substring(dend, dest.toString().length());
					}
					
					// Need to update view state
					if(watchEnabled){
						// The check is scheduled before validation, so rejected edits trigger it
						// too. Because it reads the field later, it sees whatever text was kept.
						scheduleStateUpdate();
					}
					System.out.println("<-- TripTextWatcher FinalString : " + newString);

					if (!StringUtils.isDecimal(newString)) {
						System.out.println("<-- TripTextWatcher Not Decimal");
					} else {

						// The -1 limit keeps trailing empty tokens, so 12. splits into two tokens
						// and counts as a value with an empty fraction.
						String[] tokens = newString.split("[\\.]", -1);

						if (tokens.length > 2) {
							System.out.println("<-- TripTextWatcher Token more than 2");
						} else if (tokens.length == 1) {
							// A plain integer is accepted up to six characters: 123456 passes and
							// 1234567 is rejected.
							if (newString.length() <= 6) {
								return null;
							} else {
	                            System.out.println("<-- TripTextWatcher Token 1 but more length");
							}
						} else if (tokens.length == 2) {
                           
                        	System.out.println("<-- TripTextWatcher Token 2");                            		
							
                        	// With a dot, the integer part may have up to six digits and the
                        	// fraction one, so 123456.7 is accepted and 12.34 is rejected.
                        	if (tokens[0].length() <= 6 && tokens[1].length() <= 1 && newString.length() <= 8) {
                                                        
								return null;
							} else {
	                            System.out.println("<-- TripTextWatcher Token 2 : " + tokens[0].length()
										+ " DecimalLength : " + tokens[1].length());
							}
						}
					}
				}
				// Returning an empty string drops the typed characters; returning null above keeps
				// the edit as typed.
				return "";
			}
		} };

		input.setFilters(filters);
	}

	public static class ButtonViews {
		TextView endText;
		LinearLayout endLayout;
		ImageView endIcon;
		Button startButton;
		TextView startText;
		ImageView startIcon;
	}
}
