/*
 * Read-only text item for a form. The constructor builds one styled, non-focusable TextView and
 * adds it to views, or builds nothing when the label is null or empty. The FormField constructor
 * reads ID, NAME and FONT_SIZE and hands them to the main constructor.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.brasatix.biz.form.FormField;
import com.brasatix.device.resources.ViewStyler;

/**
 * LabelField is an item representation of text on the screen.
 */
public class LabelField extends InputField2
{
  /**
   * Font size value that picks the larger inputfield.label.2 style in bold; any other value gets
   * the normal label style.
   */
  private static int largeFontSize = 2;

  protected TextView labelView = null;

  public LabelField(Context context, int id, String label, int fontSize)
  {
    super(id, label);

    // An empty or null label makes no view, so labelView stays null; setRequired then leaves it alone.
    if ( (label == null) || label.equals("") ) return;

    this.labelView = new TextView(context);
    labelView.setId(1);
    labelView.setPadding(2, 10, 2, 10);
    labelView.setGravity(Gravity.CENTER_VERTICAL);

    if (fontSize == largeFontSize)
    {
      ViewStyler.getInstance().apply(labelView, "inputfield.label.2");
      labelView.setTypeface(null, Typeface.BOLD);
    }
    else
      ViewStyler.getInstance().apply(labelView, "inputfield.label");

    labelView.setTextColor(labelColor);
    labelView.setHorizontallyScrolling(false);
    labelView.setText(label);

    // Tagged with nonFocusableTag and also made unfocusable, so focus moves past the label.
    labelView.setTag(nonFocusableTag);
    labelView.setFocusable(false);

    views.add(labelView);
  }

  public LabelField(Context context, FormField labelField)
  {
    this(context, labelField.getInt("ID"), labelField.getString("NAME"), labelField.getInt("FONT_SIZE"));
  }

  /**
   * A label has no hint and no input, so setHint and clear do nothing.
   */
  @Override
  public void setHint(String text)
  {
  }

  @Override
  public void setLabelText(String text)
  {
    labelView.setText(text);
  }

  @Override
  public void clear()
  {
  }

  @Override
  public String getTitle()
  {
    // An empty title makes getSubtitle, which returns getTitle(), empty as well.
    return "";
  }
}
