/*
 * Login screen that reads a numeric PIN, up to 10 characters, and calls host.loginWithPin with it.
 * The field can start out holding the hint text. The first digit or delete key clears that text,
 * and the ready flag makes sure this happens only once. When the biometric service is supported
 * and the login mode is not 2, the screen adds an opt-in row and a message label, and submitting
 * records the opt-in choice. Pressing Enter hides the soft keyboard and submits.
 */
package com.brasatix.biz.auth;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.StringUtils;

class PinLoginViewController extends AuthScreen
{
    EditText pinEditText;

    public PinLoginViewController(AuthTask task, String title, String hint)
    {
        super(task, title, hint, "PinLoginViewController");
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
        addLabel("login.title");

        errorView = super.createErrorView(context);
        if (errorView != null)
            container.addView(errorView);

        TextView pinNumberLabel = createLabel("password.pinnumber");
        pinNumberLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        pinNumberLabel.setPadding(defaultPadding, topPadding, defaultPadding, defaultPadding);
        
        ViewGroup pinContainer = createPasswordRow();
        container.addView(pinContainer);
        
        pinEditText = (EditText)pinContainer.getChildAt(0);
        if(!StringUtils.isEmpty(hint))
            pinEditText.setText(hint);
        pinEditText.setKeyListener(createDigitKeyListener(true));
        pinEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        pinEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
       
        addSubmitButton("login.button");

        int loginMode = AuthTask.getLoginMode();
        // The biometric row (its box read on submit) and label appear only when biometrics are
        // supported and the login mode is not 2. If an error view is shown, the current message
        // key is used once and then reset to the default.
        if(ServiceManager.getInstance().getBiometricService().isSupported() && (loginMode != 2))
            addBiometricRow(ServiceManager.getInstance().getBiometricService().isChecked());
        if(ServiceManager.getInstance().getBiometricService().isSupported() && (errorView !=null) && (loginMode != 2))
        {
            createLabel(ServiceManager.getInstance().getBiometricService().getMessageKey());
            ServiceManager.getInstance().getBiometricService().setMessageKey(ServiceManager.getInstance().getBiometricService().getDefaultMessageKey());
        }
        else if(ServiceManager.getInstance().getBiometricService().isSupported() && (loginMode != 2))
        {
            createLabel(ServiceManager.getInstance().getBiometricService().getDefaultMessageKey());
        }

        addSpacer();
        createVersionView();
    }

    @Override
    public void onPasswordFocusChanged(boolean hasFocus, PasswordField pwdalert)
    {
    }

    @Override
    protected void onSubmit()
    {
        // This uses the same condition that decided whether addBiometricRow ran, so
        // biometricCheckBox is read only when the row was created.
        if(ServiceManager.getInstance().getBiometricService().isSupported() && AuthTask.getLoginMode() != 2)
            ServiceManager.getInstance().getBiometricService().setOptedIn(biometricCheckBox.isChecked());
        
        String pinNumber = pinEditText.getText().toString();

        host.loginWithPin(pinNumber);
    }

    @Override
    public void onShow()
    {
        super.onShow();
        pinEditText.requestFocus();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only key-down events are handled, so each press acts once rather than on both down and
        // up.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (keyCode == KeyEvent.KEYCODE_ENTER)
            {
                ((InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                onSubmit();
            }
            else if (!ready && (keyCode == KeyEvent.KEYCODE_DEL || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)))
            {
                if(!StringUtils.isEmpty(hint)) {
                    ((EditText)v).setText("");
                    // ready is set only when a hint was present, and once true it keeps later keys
                    // from clearing the field.
                    ready = true;
                }
            }
        }
        // Returning false lets every key, Enter included, continue to the field's normal handling.
        return false;
    }

}
