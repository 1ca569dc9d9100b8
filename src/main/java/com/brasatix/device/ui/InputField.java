/*
 * Shows a form field's value as a read-only row: an optional label ending in a colon, then a
 * disabled EditText holding displayValue. Both views go into the inherited views list in that
 * order. The field never reports focus, because the constructor and setRequired both leave focused
 * false.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.brasatix.biz.form.FormField;
import com.brasatix.device.resources.ViewStyler;

public class InputField extends InputField2 {

    protected TextView labelView = null;
    protected EditText inputView = null;

    public InputField(Context context, FormField field, String displayValue) {
        super(field.getInt("ID"), field.getString("NAME"));

        // Both null and "" skip the label, so labelView stays null; setRequired then leaves the label alone.
        if (label != null && !label.equals("")) {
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

        inputView = new EditText(context);
        inputView.setTextColor(textColor);
        ViewStyler.getInstance().applyStyle(inputView, "inputfield.text");
        inputView.setText(displayValue);
        inputView.setEnabled(false);
        views.add(inputView);

        focused = false;
    }

    @Override
    public void setRequired(boolean focus) {
        focused = false;
    }

    @Override
    public void setHint(String label) {

    }

    /**
     * Returns an empty title rather than the field's name.
     */
    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void setLabelText(String value) {
        labelView.setText(value);
    }

    /**
     * Does not erase the text; it only moves focus to the input view.
     */
    @Override
    public void clear() {
        inputView.requestFocus();
    }

}
