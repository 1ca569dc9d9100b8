/*
 * Shows the worker's PIN read-only and asks for a new password twice, then passes it to
 * host.setPassword only after both entries are equal and PasswordPolicy accepts them. The
 * controller listens to both password fields for text, click, focus and editor-action events. The
 * submit button is enabled only while both fields hold non-blank text. The IME Done action submits
 * just like the button does. Focus changes re-run the per-field checks, and clicks restore the
 * hint and the focus style. On any local failure, both fields are cleared, a new error view is
 * placed first in the container, and focus moves to it.
 */
package com.brasatix.biz.auth;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.DialogManager;

public class PasswordSetUpViewController extends AuthScreen implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener
{
    /**
     * Fixed ids for the two fields and their eye buttons, so the next-focus links below can refer
     * to them.
     */
    private static int NEW_PASSWORD_ID = 1;
    private static int NEW_PASSWORD_BUTTON_ID = 2;
    private static int CONFIRM_PASSWORD_ID = 3;
    private static int CONFIRM_PASSWORD_BUTTON_ID = 4;
    protected EditText pinDisplay;
    protected PasswordField newPasswordField;
    protected PasswordField retypePasswordField;
    protected TextView pinNumberLabel;
    protected TextView newPasswordLabel;
    protected TextView retypePasswordLabel;
    protected TextView hintView;
    protected TextView innerLayout;
    protected ViewGroup pinContainer;
    protected TextView confirmTitleView;

    public PasswordSetUpViewController(AuthTask task, ActivationUser user, String errorMessage)
    {
        super(task, user, errorMessage, "PasswordSetUpViewController");
    }
    
    @Override
    public View createView(Context context)
    {
        // createPinView wraps rootLayout, so the base view is built before it.
        super.createView(context);
        DialogManager.getInstance().clearTabs();
        return createPinView();
    }

    @Override
    public void addFields()
    {
        addLabel("password.setup");
        errorView = createErrorView(context);
        if (errorView != null)
            container.addView(errorView);

        pinNumberLabel = createLabel("password.pinnumber");
        pinNumberLabel.setGravity(Gravity.LEFT);
        pinNumberLabel.setPadding(leftPadding, topPadding, defaultPadding, defaultPadding);
        pinContainer = createPasswordRow();
        container.addView(pinContainer);

        // The row's first child is its text field. Here it only displays the model's PIN, disabled
        // and unfocusable.
        pinDisplay = (EditText)pinContainer.getChildAt(0);
        pinDisplay.setEnabled(false);
        pinDisplay.setFocusable(false);
        pinDisplay.setText(model.getPin());
        pinDisplay.setTextColor(Color.WHITE);
        pinDisplay.setInputType(InputType.TYPE_CLASS_TEXT);
        GradientDrawable bgShape = new GradientDrawable();
        // Touch screens get a larger corner radius (8 rather than 4), a thicker stroke (2 rather
        // than 1) and more vertical padding (4 rather than 2).
        float rad = NativeActivity.instance.isTouchScreenDevice() ? 8f : 4f;
        bgShape.setShape(GradientDrawable.RECTANGLE);
        bgShape.setCornerRadius(rad);
        bgShape.setColor(Color.parseColor("#787878"));
        if (NativeActivity.instance.isTouchScreenDevice())
        {
            pinDisplay.setPadding(0, 4, 0, 4);
            bgShape.setStroke(2, Color.BLACK);
        }
        else
        {
            pinDisplay.setPadding(0, 2, 0, 2);
            bgShape.setStroke(1, Color.BLACK);
        }
        pinDisplay.setBackgroundDrawable(bgShape);

        innerLayout = createSubItem();
        newPasswordLabel = createLabel("password.newpassword.label");
        newPasswordLabel.setGravity(Gravity.LEFT);
        newPasswordLabel.setPadding(leftPadding, topPadding, defaultPadding, defaultPadding);
        newPasswordField = (PasswordField)createPasswordField();
        newPasswordField.setId(NEW_PASSWORD_ID);
        // The button found by eyeButtonId gets a new id right away, so the next lookup does not
        // match it again, and the two eye buttons end up with the distinct ids 2 and 4.
        Button eyeButton = (Button)passwordRow.findViewById(eyeButtonId);
        eyeButton.setId(NEW_PASSWORD_BUTTON_ID);
        setupFocusToggle(newPasswordField, eyeButton); 
        newPasswordField.setNextFocusDownId(eyeButton.getId());
        
        // The hint sits below the new-password field. onSubmit removes it and sets it to null, and
        // onClick later re-adds it at index 5.
        hintView = createSubItem();
        container.addView(hintView);

        retypePasswordLabel = createLabel("password.retypepassword.label");
        retypePasswordLabel.setGravity(Gravity.LEFT);
        retypePasswordLabel.setPadding(leftPadding, topPadding, defaultPadding, defaultPadding);
        retypePasswordField = (PasswordField)createPasswordField();
        retypePasswordField.setId(CONFIRM_PASSWORD_ID);
        // Moving focus down follows new field, its eye button, retype field, then the retype eye
        // button.
        eyeButton.setNextFocusDownId(retypePasswordField.getId());
        Button confirmEyeButton = (Button)passwordRow.findViewById(eyeButtonId);
        confirmEyeButton.setId(CONFIRM_PASSWORD_BUTTON_ID);
        setupFocusToggle(retypePasswordField, confirmEyeButton);
        retypePasswordField.setNextFocusDownId(confirmEyeButton.getId());
        confirmEyeButton.setNextFocusUpId(retypePasswordField.getId());

        addSubmitButton("confirm.title");
        confirmTitleView = createVersionView();

        // Setup for single column focus handling
        eyeButton.setNextFocusRightId(eyeButton.getId());
        confirmEyeButton.setNextFocusRightId(confirmEyeButton.getId());
        submitButton.setNextFocusUpId(confirmEyeButton.getId());
        retypePasswordField.setNextFocusUpId(eyeButton.getId());
        eyeButton.setNextFocusUpId(newPasswordField.getId());
        retypePasswordField.setNextFocusUpId(eyeButton.getId());

        // This one object handles text, click, focus and editor events for both fields.
        newPasswordField.addTextChangedListener(this);
        retypePasswordField.addTextChangedListener(this);
        newPasswordField.setOnClickListener(this);
        retypePasswordField.setOnClickListener(this);
        newPasswordField.setOnFocusChangeListener(this);
        retypePasswordField.setOnFocusChangeListener(this);
        newPasswordField.setOnEditorActionListener(this);
        retypePasswordField.setOnEditorActionListener(this);
    }
    
    /**
     * onFocusChange calls this only when a field loses focus, passing true, so the check runs as
     * the user leaves a field. The new-password branch only sets hasError, and its background
     * changes at the next refreshBackground, for example in onClick.
     */
    @Override
    public void onPasswordFocusChanged(boolean hasFocus, PasswordField pwdField)
    {
        if (hasFocus && pwdField.equals(newPasswordField))
        {
            String errorMessage = PasswordPolicy.validatePassword(pwdField.getText().toString());
            if(!errorMessage.equals(""))
            {
                pwdField.hasError = true;
            }
            else
            {
                pwdField.hasError = false;
            }
        }
        else if (hasFocus && pwdField.equals(retypePasswordField))
        {
            String passwd = retypePasswordField.getText().toString();
            if(!passwd.equals(newPasswordField.getText().toString()))
            {
                pwdField.hasError = true;
            }
            else
            {
                pwdField.hasError = false;
            }
            pwdField.refreshBackground();
        }
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
        // Whitespace-only input counts as empty: "   " with "x" keeps submit disabled. Making it
        // unfocusable also removes it from key navigation.
        if (newPasswordField.getText().toString().trim().length() != 0 && retypePasswordField.getText().toString().trim().length() != 0)
        {
            submitButton.setEnabled(true);
            submitButton.setFocusable(true);
        }
        else
        {
            submitButton.setEnabled(false);
            submitButton.setFocusable(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * The base class shows the message. The fields are then cleared in a Runnable posted to the UI
     * thread, since Android views must be changed there.
     */
    @Override
    public void setErrorMessage(String message)
    {
        super.setErrorMessage(message);
        NativeActivity.instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                newPasswordField.setText("");
                retypePasswordField.setText("");
            }
        });
    }

    @Override
    protected void onSubmit()
    {
        // Error flags and backgrounds are reset first, so each attempt starts from a clean state
        // whatever happened before.
        newPasswordField.hasError = false;
        retypePasswordField.hasError = false;
        newPasswordField.setBackgroundResource(R.drawable.edittext_default);
        retypePasswordField.setBackgroundResource(R.drawable.edittext_default);

        if (errorView != null)
            container.removeView(errorView);

        // hintView is set to null so that onClick knows it has to create the hint again.
        if (hintView != null)
        {
            container.removeView(hintView);
            hintView = null;
        }

        // Equality is checked before the policy. A mismatch marks both fields, while a policy
        // failure marks only the new-password field.
        if (newPasswordField.getText().toString().equals(retypePasswordField.getText().toString()))
        {
            String errorMessage = PasswordPolicy.validatePassword(newPasswordField.getText().toString());
            if(errorMessage.equals(""))
            {
                submitPassword();
            }
            else
            {
                newPasswordField.setText("");
                retypePasswordField.setText("");
                // The policy text is stored before the error view is built, and that view is
                // inserted at index 0 above every other row.
                this.errorMessage = errorMessage;
                errorView = createErrorView(context);
                if(errorView != null)
                {
                    container.addView(errorView, 0);
                }
                newPasswordField.setBackgroundResource(R.drawable.edittext_error);
                newPasswordField.hasError = true;
                resetFocus();
            }
        }
        else
        {
            newPasswordField.setText("");
            retypePasswordField.setText("");
            errorMessage = Localizer.getInstance().getString("update.error.passwordmatch");
            errorView = createErrorView(context);
            if(errorView != null)
            {
                container.addView(errorView, 0);
            }
            newPasswordField.setBackgroundResource(R.drawable.edittext_error);
            retypePasswordField.setBackgroundResource(R.drawable.edittext_error);
            newPasswordField.hasError = true;
            retypePasswordField.hasError = true;
            resetFocus();
        }
    }

    @Override
    public void onShow()
    {
        super.onShow();
        // Submit stays off until afterTextChanged sees text in both fields.
        submitButton.setEnabled(false);
        submitButton.setFocusable(false);
        newPasswordField.requestFocus();
        newPasswordField.setBackgroundResource(R.drawable.edittext_focus);
    }

    public View createPinView()
    {
        return new BottomBarLayout(context, rootLayout, null, null, -2);
    }

    @Override
    public void onClick(View v)
    {
        // Both backgrounds are redrawn from their hasError flags before the clicked field gets the
        // focus style. The casts rely on this listener being attached only to the two password
        // fields.
        newPasswordField.refreshBackground();
        retypePasswordField.refreshBackground();
        ((EditText)v).setCursorVisible(true);
        if (errorView != null)
            container.removeView(errorView);

        if (hintView == null)
        {
            hintView = createSubItem();
            // Index 5 puts the hint back at its place in the container after the new-password row.
            container.addView(hintView, 5);
        }

        ((PasswordField)v).setBackgroundResource(R.drawable.edittext_focus);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
            onSubmit();

        // Returning false leaves the editor's default handling of the action in place.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Gaining focus through keys is turned into a click, so it gets the same hint and
        // background handling as a touch.
        if (hasFocus)
            v.performClick();
        
        PasswordField pwdField = (PasswordField)v;

        // The validation runs only when focus is lost, and the inverted flag makes
        // onPasswordFocusChanged take its checking branches.
        if (!hasFocus)
        {
            onPasswordFocusChanged(!hasFocus, pwdField);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void submitPassword()
    {
        // Sends the model and the new password text. Only the new field is sent, since onSubmit
        // has already checked that it equals the retyped one.
        host.setPassword(model, newPasswordField.getText().toString());
    }

    void resetFocus()
    {
        newPasswordField.setCursorVisible(false);
        retypePasswordField.setCursorVisible(false);

        // Focus moves to the error view only when one exists and is visible.
        if(errorView != null && errorView.getVisibility() == View.VISIBLE)
        {
            container.requestChildFocus(errorView, errorView);
        }
    }
}
