package com.brasatix.device.ui;

import android.view.View;

import com.brasatix.device.resources.Colors;

/**
 * Base class for the input fields of a form.
 */
public abstract class InputField2 implements Item
{
  /**
   * Tag that marks a view which takes no focus during form navigation.
   */
  public static String nonFocusableTag = "NON_FOCUSABLE_TAG";
  public boolean readOnly = false;
  public boolean visible = false;

  protected String label = null;
  protected int id = -1;
  protected boolean focused = false;

  protected static final int labelColor = Colors.getInstance().getColor("inputfield.label");
  protected static final int labelShadowColor = Colors.getInstance().getColor("inputfield.label.shadow");
  protected static final int textColor = Colors.getInstance().getColor("inputfield.text");

  protected com.brasatix.collections.SortableList<View> views = null;

  protected FocusListener focusListener;

  public static interface FocusListener
  {
    /**
     * Receives the view whose focus changed and whether it now has focus.
     */
    void onFocusChange(View v, boolean hasFocus);  // Called when the view gains or loses focus
  }

  public InputField2(int id, String label)
  {
    this.id = id;
    this.label = label;

    // Subclasses add their views here; the list is empty but never null after construction.
    this.views = new com.brasatix.collections.SortableList<View>();
  }

  public void setFocusListener(FocusListener focusListener)
  {
    this.focusListener = focusListener;
  }

  public void setVisible(Boolean value)
  {
    this.visible = value;
  }

  public void setRequired(boolean value)
  {
    // The required flag is kept in focused, so isSelected reports whether the field is required.
    // Fields built without a label have no label view to mark.
    focused = value;

    if (focused && label != null && label.length() > 0)
      setLabelText(label + " (*):");
  }

  public abstract void setLabelText(String text);

  public abstract void setHint(String text);

  public abstract void clear();

  public String getTooltip()
  {
    return null;
  }

  public String getHint()
  {
    return null;
  }

  // Does nothing by default.
  public void onDetach()
  {
  }

  @Override
  public String getDescription()
  {
    return label;
  }

  @Override
  public int getCount()
  {
    // The count is the field id given at construction.
    return id;
  }

  @Override
  public boolean isSelected()
  {
    return focused;
  }

  @Override
  public abstract String getTitle();

  @Override
  public String getSubtitle()
  {
    return getTitle();
  }

  public com.brasatix.collections.SortableList<View> getViews()
  {
    return views;
  }
}
