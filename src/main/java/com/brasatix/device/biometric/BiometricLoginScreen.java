/*
 * Shows a fingerprint prompt at login and turns its outcome into an AuthTask call or a listener
 * callback. onShow starts the provider's check each time the screen appears, and onHide cancels
 * it. The done flag is reset in onShow and lets only the first outcome act, so a callback arriving
 * after success or after the PIN button is ignored.
 */
package com.brasatix.device.biometric;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.biz.auth.AuthTask;
import com.brasatix.device.Application;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.util.UserSettings;

/**
 * Login with a fingerprint instead of the PIN. A recognised fingerprint logs in with the stored
 * password (login mode 4) or PIN; a failed or cancelled check, or the "use PIN" button, goes to the PIN screen the login
 * mode would have shown.
 */
public class BiometricLoginScreen extends AbstractViewController {

	private final AuthTask task;
	private final AuthTask.AuthListener listener;
	private final String pin;
	private final String message;
	/**
	 * Set once an outcome has been handled. Both provider callbacks test it first, and usePin sets
	 * it, so a failure that arrives after a cancel does nothing.
	 */
	private boolean done;

	public BiometricLoginScreen(AuthTask task, AuthTask.AuthListener listener, String pin, String message) {
		super("BiometricLoginScreen");
		this.task = task;
		this.listener = listener;
		this.pin = pin;
		this.message = message;
	}

	@Override
	public View createView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new HeaderView(context, Localizer.getInstance().getString("options.fingerprint.title")));

		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		text.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		// A message passed in wins. With null, the text for the service's default key is shown,
		// not whatever key a failure left on the service.
		text.setText(message != null ? message
				: Localizer.getInstance().getString(getService().getDefaultMessageKey()));
		layout.addView(text);

		Button usePin = new Button(context);
		usePin.setId(nextId());
		usePin.setText(Localizer.getInstance().getString("login.usepin"));
		usePin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The running check is cancelled first so its failure callback cannot become a
				// second exit. usePin(null) passes no failure text.
				getService().getProvider().cancel();
				usePin(null);
			}
		});
		layout.addView(usePin);
		return layout;
	}

	@Override
	public boolean isTabsVisible() {
		return false;
	}

	@Override
	public void onShow() {
		super.onShow();
		done = false;
		getService().getProvider().authenticate(new BiometricProvider.Callback() {
			@Override
			public void onAuthenticated() {
				if (done) {
					return;
				}
				done = true;
				// A password kept for biometric login ("upw", login mode 4) signs in with it online;
				// otherwise the stored PIN logs in as typed.
				String storedPassword = UserSettings.getString("upw");
				if (storedPassword != null && storedPassword.length() > 0) {
					task.login(Application.getInstance().getUserSettings(), storedPassword, true);
					return;
				}
				// The PIN given to the constructor takes precedence; the one in the user settings
				// is used only when it is null.
				String storedPin = pin != null ? pin : Application.getInstance().getUserSettings().getPin();
				task.loginWithPin(storedPin);
			}

			@Override
			public void onFailed(String failure) {
				if (done) {
					return;
				}
				getService().setMessageKey("biometric.login.failed");
				usePin(failure);
			}
		});
	}

	@Override
	public void onHide() {
		super.onHide();
		getService().getProvider().cancel();
	}

	private void usePin(String failure) {
		done = true;
		// In login mode 4 the listener's PIN-failure path is taken with a null PIN. In any other
		// mode the login-error path gets this screen's PIN.
		if (AuthTask.getLoginMode() == 4) {
			listener.onPinFailed(task, null, failure);
		} else {
			listener.onLoginError(task, pin, failure);
		}
	}

	private static BiometricService getService() {
		return ServiceManager.getInstance().getBiometricService();
	}
}
