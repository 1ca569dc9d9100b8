/*
 * Gates the advanced options behind a PIN prompt. showPasscodeDialog builds a MessageDialog
 * holding a masked number field; its OK handler closes the prompt, then pushes the options screen
 * or shows a refusal through showRefused. One shared instance is created on first use.
 */
package com.brasatix.biz.settings;

import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.brasatix.biz.auth.ActivationUser;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.util.StringUtils;

/**
 * Asks for a passcode before the advanced options open. The passcode is the signed-in worker's
 * PIN, as the app holds it (ActivationUser.getPin()); the right one pushes OptionsController(3).
 */
public class PasscodeDialog {

	private static PasscodeDialog instance;

	/**
	 * synchronized so two first calls at once still create a single instance.
	 */
	public static synchronized PasscodeDialog getInstance() {
		if (instance == null) {
			instance = new PasscodeDialog();
		}
		return instance;
	}

	public void showPasscodeDialog() {
		final EditText codeField = new EditText(NativeActivity.instance);
		// A number keyboard with the password variation, so typed digits are masked.
		codeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		codeField.setHint(Localizer.getInstance().getString("password.pin"));

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The prompt is closed before the check, so the options screen or refusal follows
				// alone; each failed try needs a new prompt.
				dialog.dismiss();
				if (isPasscode(codeField.getText().toString())) {
					DialogManager.getInstance().push(new OptionsController(3));
				} else {
					showRefused();
				}
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		MessageDialog dialog = new MessageDialog("options.advanced.title", null,
				"options.code.submit", "cancel.title", okListener, cancelListener);
		dialog.setCustomView(codeField);
		// Cancelable, so back can close the prompt without a check.
		dialog.setCancelable(true);
		DialogManager.getInstance().showDialog(dialog);
	}

	/** True when code is the worker's stored PIN; a worker without a PIN never gets in. */
	public boolean isPasscode(String code) {
		ActivationUser user = Application.getInstance().getUserSettings();
		String pin = (user != null) ? user.getPin() : null;
		// The blank check runs first, so a null pin is never compared; the match is exact, so with
		// PIN 1234 "1234" passes but " 1234" does not.
		return !StringUtils.isBlank(pin) && pin.equals(code);
	}

	private void showRefused() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		MessageDialog dialog = new MessageDialog("error.title",
				Localizer.getInstance().getString("login.invalidpin.message"), "confirm.ok", okListener);
		dialog.useErrorIcon();
		DialogManager.getInstance().showDialog(dialog);
	}
}
