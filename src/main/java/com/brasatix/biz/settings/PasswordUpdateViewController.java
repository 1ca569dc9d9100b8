/*
 * Extends the password set-up screen with a current-password row. addFields builds the base rows,
 * retitles the header and moves the new row under the PIN. onShow keeps the server message in view
 * and focuses a refused current password. submitPassword stops on an empty current password and
 * otherwise hands both passwords to the host.
 */
package com.brasatix.biz.settings;

import android.view.Gravity;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.auth.ActivationUser;
import com.brasatix.biz.auth.AuthTask;
import com.brasatix.biz.auth.PasswordSetUpViewController;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.HeaderView;

/**
 * Password change screen: the set-up screen's PIN, new and retype rows plus the current password.
 * Submitting sends the change (MDM2051 with CP) through {@link AuthTask#updatePassword}; the task
 * then leads to password login, or back here with the server's message.
 */
public class PasswordUpdateViewController extends PasswordSetUpViewController
{
    protected PasswordField currentPasswordField;
    protected TextView currentPasswordLabel;
    /** The server refused the current password (ERRCODE 10): it is shown in error, to retype. */
    private boolean clearCurrentPassword;

    public PasswordUpdateViewController(AuthTask task, ActivationUser user, String message, boolean clearCurrentPassword)
    {
        super(task, user, message);
        this.clearCurrentPassword = clearCurrentPassword;
    }

    @Override
    public void addFields()
    {
        // Runs first, since the header is then read as child 0 of rootLayout.
        super.addFields();
        ((HeaderView) rootLayout.getChildAt(0)).setTitle(Localizer.getInstance().getString("update.password.title"));

        // the current password row goes right below the PIN row
        currentPasswordLabel = createLabel("password.currentpassword.label");
        currentPasswordLabel.setGravity(Gravity.LEFT);
        currentPasswordLabel.setPadding(leftPadding, topPadding, defaultPadding, defaultPadding);
        currentPasswordField = (PasswordField) createPasswordField();
        // Both views are taken out before reinsertion; removeView leaves the container unchanged
        // for a view not in it.
        container.removeView(currentPasswordLabel);
        container.removeView(passwordRow);
        // The label goes right after the PIN container and the row after it: with the PIN at index
        // 2, they land at 3 and 4.
        int at = container.indexOfChild(pinContainer) + 1;
        container.addView(currentPasswordLabel, at);
        container.addView(passwordRow, at + 1);
        setupFocusToggle(currentPasswordField, (android.widget.Button) passwordRow.getChildAt(1));

        if (clearCurrentPassword)
        {
            // Marked and tinted as an error from the start, so the worker sees which field to
            // retype.
            currentPasswordField.hasError = true;
            currentPasswordField.setBackgroundResource(R.drawable.edittext_error);
        }
    }

    /**
     * The set-up screen's focus on the new password takes its message away (as a tap does); here the
     * server's message (expired, wrong current password) stays, and a refused current password is
     * focused to be retyped.
     */
    @Override
    public void onShow()
    {
        super.onShow();
        // Re-added at the top only when it has no parent, so the message view never gets a second
        // one.
        if (errorView != null && errorView.getParent() == null)
            container.addView(errorView, 0);
        if (clearCurrentPassword)
            currentPasswordField.requestFocus();
    }

    @Override
    public void onPasswordFocusChanged(boolean hasFocus, PasswordField pwdField)
    {
        if (pwdField == currentPasswordField)
        {
            // For the current password only emptiness is tracked; the base handling for the new
            // password fields is skipped.
            pwdField.hasError = pwdField.getText().toString().length() == 0;
            return;
        }
        super.onPasswordFocusChanged(hasFocus, pwdField);
    }

    @Override
    public void submitPassword()
    {
        String current = currentPasswordField.getText().toString();
        // An empty current password ends here with an error and no request.
        if (current.length() == 0)
        {
            currentPasswordField.hasError = true;
            currentPasswordField.setBackgroundResource(R.drawable.edittext_error);
            setErrorMessage(Localizer.getInstance().getString("update.error.currentpassword"));
            return;
        }
        host.updatePassword(model, current, newPasswordField.getText().toString());
    }
}
