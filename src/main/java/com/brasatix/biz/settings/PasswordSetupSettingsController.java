/*
 * Reuses the password set-up screen for a signed-in worker, giving it a new AuthTask over a new
 * ActivationFlow, the current user and no message.
 */
package com.brasatix.biz.settings;

import android.content.Context;
import android.view.View;

import com.brasatix.biz.auth.ActivationFlow;
import com.brasatix.biz.auth.AuthTask;
import com.brasatix.biz.auth.PasswordSetUpViewController;
import com.brasatix.device.Application;
import com.brasatix.device.ui.DialogManager;

/**
 * Password set-up opened from Options by a signed-in worker who has no password yet (expiry "0"):
 * the set-up screen (MDM2051 without CP) with the navigation tabs and back allowed.
 */
public class PasswordSetupSettingsController extends PasswordSetUpViewController
{
    public PasswordSetupSettingsController()
    {
        super(new AuthTask(new ActivationFlow()), Application.getInstance().getUserSettings(), null);
    }

    @Override
    public View createView(Context context)
    {
        View view = super.createView(context);
        // The tabs are added after the base view exists, and the tab bar is refreshed so they show
        // at once.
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
