/*
 * Asks for the worker's PIN as digits only, up to 10 characters, and passes it unchanged to
 * host.authenticatePin on submit. While the fields are built, a pending session-expiry flag in
 * user settings is turned into a one-time timeout message. Focus is placed on the PIN field each
 * time the screen is shown.
 */
package com.brasatix.biz.auth;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.util.UserSettings;

class PinAuthenticateViewController extends AuthScreen
{
    EditText pinEditText;
    
    public PinAuthenticateViewController(AuthTask task, String title, String hint)
    {
        super(task, title, hint, "PinAuthenticateViewController");
    }

    @Override
    public View createView(Context context)
    {
        super.createView(context);
        return new BottomBarLayout(context, rootLayout, null, null, -2);
    }

    @Override
    public void addFields()
    {
        addLabel("password.pin");

        // The null check comes first because the value is compared by calling equals on it. The
        // flag is then overwritten with "" so the timeout message appears only once.
        if((UserSettings.getString("APP_SHOW_SESSION_EXPIRE_ERROR") != null) && UserSettings.getString("APP_SHOW_SESSION_EXPIRE_ERROR").equals("APP_SHUT_DOWN_TYPE_SESSION_EXPIRE"))
        {
        		errorMessage = Localizer.getInstance().getString("session.timeout");
        		UserSettings.setString("APP_SHOW_SESSION_EXPIRE_ERROR", "");
        }
        // The error view, if any, is inserted at index 0 so it sits above the title row.
        errorView = super.createErrorView(context);
        if (errorView != null)
        {
            container.addView(errorView, 0);
        }

        TextView pinNumberLabel = createLabel("password.pinnumber");
        pinNumberLabel.setGravity(Gravity.LEFT);
        pinNumberLabel.setPadding(leftPadding, topPadding, defaultPadding, defaultPadding);
        
        ViewGroup pinContainer = createPasswordRow();
        container.addView(pinContainer);
        pinEditText = (EditText)pinContainer.getChildAt(0);
        pinEditText.setKeyListener(createDigitKeyListener(true));
        // The length filter caps the PIN at 10 characters, and IME_FLAG_NO_EXTRACT_UI keeps the
        // keyboard from opening its full-screen editor.
        pinEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        pinEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
        addSubmitButton("forms.next");
        addSpacer();
        createVersionView();
    }

    @Override
    public void onPasswordFocusChanged(boolean hasFocus, PasswordField pwdField)
    {
    }

    @Override
    protected void onSubmit()
    {
        // No checks are done here, so an empty PIN is passed as is.
        String pinNumber = pinEditText.getText().toString();
        host.authenticatePin(pinNumber);
    }

    @Override
    public void onShow()
    {
        super.onShow();
        pinEditText.requestFocus();
    }

}
