/*
 * Builds the options screen with one check box bound to BiometricService.isEnabled. Ticking the
 * box while no biometric is available is undone at once, and a dialog offers the device's security
 * settings. Every other change goes straight to setEnabled, which also updates the login screen's
 * box.
 */
package com.brasatix.device.biometric;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.MessageDialog;

/**
 * The options screen that turns fingerprint login on or off. Turning it on needs an enrolled
 * fingerprint; without one the user is offered the device's security settings.
 */
public class BiometricSettingsScreen extends AbstractViewController {

	/**
	 * Used to start the settings activity when NativeActivity.instance is null.
	 */
	private final Context context;
	private CheckBox enabledBox;

	public BiometricSettingsScreen(Context context) {
		super("BiometricSettingsScreen");
		this.context = context;
	}

	@Override
	public View createView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new HeaderView(context, Localizer.getInstance().getString("options.fingerprint.title")));

		enabledBox = new CheckBox(context);
		enabledBox.setId(nextId());
		enabledBox.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		enabledBox.setText(Localizer.getInstance().getString("biometric.enable.biometric"));
		// The state is set before the listener is attached, so building the screen does not call
		// setEnabled.
		enabledBox.setChecked(getService().isEnabled());
		enabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !getService().isAvailable()) {
					// Unticking here fires this listener again with false, which calls
					// setEnabled(false). Enabling is therefore never stored without an available
					// biometric.
					buttonView.setChecked(false);
					showEnrolAlert();
					return;
				}
				getService().setEnabled(isChecked);
			}
		});
		layout.addView(enabledBox);
		return layout;
	}

	private void showEnrolAlert() {
		DialogInterface.OnClickListener openSettings = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The running activity is preferred when there is one; the stored context is the
				// fallback.
				Context starter = NativeActivity.instance != null ? NativeActivity.instance : context;
				// This is the platform action that opens the system security settings, where a
				// fingerprint can be enrolled.
				starter.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
			}
		};
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		// The positive button opens the security settings, and the cancel button only dismisses
		// the dialog.
		DialogManager.getInstance().showDialog(new MessageDialog("biometric.alert.title.enable",
				Localizer.getInstance().getString("biometric.alert.message.enable"), "settings.title",
				"confirm.cancel", openSettings, cancel));
	}

	@Override
	public boolean isBackAllowed() {
		return true;
	}

	private static BiometricService getService() {
		return ServiceManager.getInstance().getBiometricService();
	}
}
