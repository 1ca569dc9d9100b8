package com.brasatix.biz.auth;

import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.biz.form.FormListController;
import com.brasatix.biz.home.GpsStatusNotifier;
import com.brasatix.biz.home.HomeController;
import com.brasatix.biz.home.HomeListFragment;
import com.brasatix.biz.job.JobsScreen;
import com.brasatix.biz.location.LocationListController;
import com.brasatix.biz.message.MessageListController;
import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.biz.poi.POIListController;
import com.brasatix.biz.poi.VehicleListController;
import com.brasatix.biz.settings.OptionsController;
import com.brasatix.biz.settings.PasswordUpdateSettingsController;
import com.brasatix.biz.settings.PasswordUpdateViewController;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.biz.timecard.TimesheetController;
import com.brasatix.biz.workers.WorkerListController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.biometric.BiometricLoginScreen;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.gps.FusedLocationProvider;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.DialogConfig;
import com.brasatix.device.ui.ScreenManager;
import com.brasatix.device.ui.ViewStateListener;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.PreferenceStore;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

/**
 * Moves the app between screens as the authentication task reports each stage.
 */
public class ActivationFlow implements AuthTask.AuthListener {
    private int passwordAlertDays = 10;

    /**
     * Warns when the expiry falls within passwordAlertDays. A gap of 1 day or less, including past
     * dates, reads "today"; a gap of 7 reads "in 7" plus the end text; a gap of 11 shows nothing.
     */
    private void showPasswordExpiryAlert(String currentDate,
	    String expiryDate) {
	long diff = 0;
	// The dates go in as expiry first, then current, so a future expiry gives a positive day
	// count.
	diff = DateUtils2.daysBetweenStrings(expiryDate, currentDate);
	String msg = "";
	if (diff <= 1) {
	    StringBuilder builder = new StringBuilder(Localizer.getInstance()
		    .localize("password.expire.alert.message.start"));
	    builder.append(" ");
	    builder.append("today.");
	    msg = builder.toString();
	} else if (diff <= passwordAlertDays) {
	    StringBuilder builder = new StringBuilder(Localizer.getInstance()
		    .localize("password.expire.alert.message.start"));
	    builder.append(" in ");
	    builder.append(String.valueOf(diff));
	    builder.append(" ");
	    builder.append(Localizer.getInstance().localize(
		    "password.expire.alert.message.end"));
	    msg = builder.toString();
	} else
	    return;
	showAlertDialog(msg);
    }

    private void showAlertDialog(String message) {
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
	    }
	};
	// The update button opens the password settings screen but does not dismiss the dialog itself.
	DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		ScreenManager.getInstance().push(
			new PasswordUpdateSettingsController());
	    }
	};
	DialogConfig dc = new DialogConfig("update.password.title", message,
		"confirm.cancel",
		"password.expire.alert.button",
		listener, updateListener);
	dc.setQuiet(true);
	dc.setBeepOnShow(true);
	// With cancel disabled, the dialog can only be closed by one of its two buttons.
	dc.setCancelable(false);
	ScreenManager.getInstance().showDialog(dc);
    }

    /**
     * Registers for push messages only when no registration id is stored and Play services are
     * present, then sets the app to launch at power-up.
     */
    public void onComplete() {
	String regId = UserSettings
		.getString("device.gcm.registrationid");
	if (StringUtils.isBlank(regId)) {
	    if (FusedLocationProvider.isPlayServicesAvailable()) {
		FCMReceiver.registerWithFcm();
	    }
	}
	PreferenceStore.saveBoolean("launchAppOnPowerUP", true);
    }

    /**
     * Asks for the bridge URL and saves it on confirm; the task is not restarted from here.
     */
    public void onActivationNeeded(final AuthTask task) {
	int padding = DeviceUtils.scaleInt(5);
	LinearLayout container = new LinearLayout(NativeActivity.e);
	container.setOrientation(LinearLayout.VERTICAL);
	container.setPadding(padding, padding, padding, padding);

	TextView label = new TextView(NativeActivity.e);
	label.setText(Localizer.getInstance().localize("bridgeurl.title"));
	label.setTextColor(Colors.getInstance().getColor("auth.dialog.label"));
	ViewStyler.getInstance().applyStyle(label, "auth.dialog.label");
	label.setPadding(0, 0, 0, padding);
	container.addView(label);

	final EditText urlEdit = new EditText(NativeActivity.e);
	urlEdit.setText(CommunicationService.getBridgeUrl());
	// On devices without a touch screen, this IME hint moves focus past the multiline edit box.
	if (!NativeActivity.e.isTouchScreenDevice()) {
	    urlEdit.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
	}
	ViewStyler.getInstance().applyStyle(urlEdit, "auth.dialog.text");
	urlEdit.setPadding(padding, padding, padding, padding);
	container.addView(urlEdit);

	DialogInterface.OnClickListener successListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		UserSettings.saveSetting(new Setting(
			"device.bootp.bridgeurl", urlEdit.getText()
				.toString()));
		dialog.dismiss();
	    }
	};
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	    }
	};

	DialogConfig dc = new DialogConfig("bridgeurl.set", null,
		"update.title", "cancel.title",
		successListener, cancelListener);
	dc.setCustomView(container);
	ScreenManager.getInstance().showDialog(dc);
    }

    public void onLoginResult(final AuthTask task, final ActivationUser user,
	    String pin, boolean isUserVerified) {
	if (isUserVerified) {
	    openMainScreen(task, user, pin);
	} else {
	    showLoginScreen(task, user, pin);
	}
    }

    /**
     * Screen-changing handlers clear the wake listener first, so a pending deactivate or
     * clear-data task does not run on the next wake.
     */
    void openMainScreen(final AuthTask task, final ActivationUser user,
	    String pin) {
	ServiceManager.getInstance().getWakeProvider().setListener((ViewStateListener) null);
	ScreenManager.getInstance().push(
		new PasswordLoginController(task, user, pin));
    }

    void showActivationFailure(final AuthTask task, String pw) {
	// The failure event is logged only when a value was passed in.
	if (pw != null)
	    AnalyticsUtil.logEvent("Activation.Fail");
	ServiceManager.getInstance().getWakeProvider().setListener((ViewStateListener) null);
	// Clearing the stack first makes the pushed view the only screen, so the user cannot go back
	// into the flow.
	ScreenManager.getInstance().clearStack();
	ScreenManager.getInstance().push(new ActivationView(task, null, pw));
    }

    public void onErrorCode(final AuthTask task, String serialNo, int reason) {
	showActivationFailure(task, serialNo);
    }

    public void onLoginError(final AuthTask task, String pw, String curPw) {
	showSuccessScreen(task, pw, curPw);
    }

    public void showErrorScreen(final AuthTask task, final String serialNo,
	    String phoneNo) {
	ServiceManager.getInstance().getWakeProvider().setListener((ViewStateListener) null);
	ScreenManager.getInstance().clearStack();
	ScreenManager.getInstance()
		.push(new PinAuthenticateViewController(task, serialNo,
			phoneNo));

    }

    public void onPinAuthError(final AuthTask task, String serialNo,
	    String phoneNo) {
	ServiceManager.getInstance().getWakeProvider().setListener((ViewStateListener) null);
	ScreenManager.getInstance().clearStack();
	// Closes any open dialog, so the biometric screen is not hidden behind it.
	ScreenManager.getInstance().closeDialog();
	ScreenManager.getInstance().push(new BiometricLoginScreen(task, this, serialNo, phoneNo));
    }

    public void onPinError(final AuthTask task, String pw, String curPw,
	    String phoneNo) {
	ServiceManager.getInstance().getWakeProvider().setListener((ViewStateListener) null);
	ScreenManager.getInstance().clearStack();
	ScreenManager.getInstance().push(
		new EulaController(task, pw, curPw, phoneNo));
    }

    public void onUserChanged(String userName) {
	UserSettings.setString("upw", userName);
    }

    public void showSuccessScreen(final AuthTask task, final String user,
	    String qrCode) {
	ServiceManager.getInstance().getWakeProvider().setListener((ViewStateListener) null);
	ScreenManager.getInstance().clearStack();
	ScreenManager.getInstance()
		.push(new PinLoginViewController(task, user, qrCode));
    }

    /**
     * Shows the home screen, then any deep-link screen on top of it, then the expiry alert if one
     * applies.
     */
    public void onReady(final AuthTask task) {
	ServiceManager.getInstance().getWakeProvider().setListener((ViewStateListener) null);
	ScreenManager.getInstance().clearStack();
	if (UserSettings
		.getBoolean("auto.drive.detection.setting",
			false)) {
	    // Trip monitoring starts only when auto-drive detection is enabled and no logout is
	    // pending.
	    if (!TimecardActionManager.getInstance().isLogoutRequired()) {
		TripMotionDetectionService.getInstance().startMonitoring();
	    }
	}
	// Clears the notifier instance, so a new one is created for this session.
	GpsStatusNotifier.instance = null;
	// Touch devices get HomeController; other devices get the list-based home screen.
	if(NativeActivity.e.isTouchScreenDevice()){
	    ScreenManager.getInstance().push(new HomeController());
	} else {
	    ScreenManager.getInstance().push(new HomeListFragment());
	}

	if (!StringUtils.isBlank(task.userName)
		&& !StringUtils.isBlank(task.userPassword)) {
	    // The arguments go in the order userPassword then userName, which showPasswordExpiryAlert
	    // takes as the current date then the expiry date.
	    showPasswordExpiryAlert(task.userPassword, task.userName);
	}

	// NativeActivity.c picks a screen to push above home; a value that matches none of these names
	// adds nothing.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
		&& NativeActivity.c != null) {
	    if (NativeActivity.c.equals("LocationListController")) {
		ScreenManager.getInstance().push(new LocationListController());
	    } else if (NativeActivity.c.equals("TimesheetController")) {
		ScreenManager.getInstance().push(new TimesheetController());
	    } else if (NativeActivity.c.equals("JobListController")) {
		ScreenManager.getInstance().push(new JobsScreen());
	    } else if (NativeActivity.c.equals("MessageListController")) {
		ScreenManager.getInstance().push(new MessageListController());
	    } else if (NativeActivity.c.equals("OptionsController")) {
		ScreenManager.getInstance().push(new OptionsController());
	    } else if (NativeActivity.c.equals("FormListController")) {
		ScreenManager.getInstance().push(new FormListController());
	    } else if (NativeActivity.c.equals("WorkerListController")) {
		ScreenManager.getInstance().push(new WorkerListController());
	    } else if (NativeActivity.c.equals("VehicleListController")) {
		ScreenManager.getInstance().push(new VehicleListController());
	    } else if (NativeActivity.c.equals("POIListController")) {
		ScreenManager.getInstance().push(new POIListController());
	    }
	}

	// Repeats the push registration check from onComplete, so registration is also tried on this
	// path.
	String regId = UserSettings
		.getString("device.gcm.registrationid");
	if (StringUtils.isBlank(regId)) {
	    if (FusedLocationProvider.isPlayServicesAvailable()) {
		FCMReceiver.registerWithFcm();
	    }
	}
    }

    public void onPinFailed(final AuthTask task, String pw, String curPw) {
	showErrorScreen(task, pw, curPw);
    }

    public void onPasswordChanged(final AuthTask task,
	    final ActivationUser user, final String message,
	    final boolean isError) {
	ServiceManager.getInstance().getWakeProvider().setListener((ViewStateListener) null);
	ScreenManager.getInstance().clearStack();
	ScreenManager
		.getInstance()
		.push(new PasswordUpdateViewController(task, user, message,
			isError));
    }

    void showLoginScreen(final AuthTask task, final ActivationUser user,
	    String pw) {
	ServiceManager.getInstance().getWakeProvider().setListener((ViewStateListener) null);
	ScreenManager.getInstance().clearStack();
	ScreenManager.getInstance().push(
		new PasswordSetUpViewController(task, user, pw));
    }

    /**
     * The deactivate task only runs at the next wake event, once the user confirms.
     */
    public void onDemoMode(final AuthTask task) {
	DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		ServiceManager.getInstance().getWakeProvider()
			.setListener(new DeactivateDeviceTask());
		dialog.dismiss();
	    }
	};
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
	    }
	};
	DialogConfig dc = new DialogConfig(
		"activation.deactivating.title", Localizer
			.getInstance().localize("activation.deactivating.confirm"),
		"confirm.yes", "confirm.no", acceptListener,
		cancelListener);
	ScreenManager.getInstance().showDialog(dc);
    }

    /**
     * The clear-data task waits for the next wake event, and the dialog is dismissed before it is
     * set.
     */
    public void onReset(final AuthTask task) {
	DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
		ServiceManager.getInstance().getWakeProvider()
			.setListener(new ClearDataTask());
	    }
	};
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
	    }
	};
	DialogConfig dc = new DialogConfig("cleardata.title", Localizer
		.getInstance().localize("cleardata.confirm"), "confirm.yes",
		"confirm.no", acceptListener, cancelListener);
	ScreenManager.getInstance().showDialog(dc);
    }
}
