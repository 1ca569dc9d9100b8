/*
 * Opens the password change screen for the current user with a new AuthTask, no message and the
 * current password not flagged, then adds navigation tabs.
 */
package com.brasatix.biz.settings;

import android.content.Context;
import android.view.View;

import com.brasatix.biz.auth.ActivationFlow;
import com.brasatix.biz.auth.AuthTask;
import com.brasatix.device.Application;
import com.brasatix.device.ui.DialogManager;

/**
 * The password change screen opened by a signed-in worker (Options, the expiry alert at login):
 * the signed-in user's PIN, with the navigation tabs and back allowed.
 */
public class PasswordUpdateSettingsController extends PasswordUpdateViewController
{
    public PasswordUpdateSettingsController()
    {
        // false leaves the current password field without its error state and without forced focus
        // on show.
        super(new AuthTask(new ActivationFlow()), Application.getInstance().getUserSettings(), null, false);
    }

    @Override
    public View createView(Context context)
    {
        View view = super.createView(context);
        addNavigationButtons();
        DialogManager.getInstance().refreshTabs();
        return view;
    }

    @Override
    public boolean isBackAllowed()
    {
        return true;
    }
}
