package com.brasatix.biz.form;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;

import com.brasatix.device.ui.TextInputField;

/**
 * Read-only text field whose tooltip is its calculation formula.
 */
public class CalculatedField extends TextInputField {
	
	
	private String formula;
	
	public CalculatedField(Context context, int id, String label, int maxSize, int fieldWidth,
			int isMultiLine, int rowSpan, int minRows, String formula) {
		super(context, id, label, maxSize, fieldWidth, isMultiLine, rowSpan, minRows);
		// Disabled and grayed so the user cannot edit the value.
		inputView.setEnabled(false);
		inputView.setTextColor(Color.GRAY);
		// The shown value is computed, not typed, so SIZE does not cut it (nor the text that
		// says it cannot be computed).
		inputView.setFilters(new InputFilter[0]);
		this.formula = formula;
	}
	
	public CalculatedField(Context context, FormField formField) {
		// MIN_NUMBER_OF_LINES supplies both rowSpan and minRows, defaulting to 1, and DATA_TYPE is
		// passed as maxSize.
		this(context, formField.getInt("ID"), formField.getString("NAME"),
				formField.getInt("DATA_TYPE"), formField.getSize(), formField.getInt("EXTRA_DATA"), 
				formField.getIntOr("MIN_NUMBER_OF_LINES", 1),
				formField.getIntOr("MIN_NUMBER_OF_LINES", 1), formField.getString("CALCULATION_FORMULA"));
	}
	
	@Override
	public String getTooltip() {
		return formula;
	}
}
