/*
 * Reacts to the callbacks of an AuthTask by swapping screens on the DialogManager stack or by
 * showing modal dialogs. Most screen handlers follow one order: drop the wake provider's
 * view-state listener, clear the stack, then push one controller, which leaves that controller as
 * the only screen. onReady is the main success path. It may start trip monitoring, pushes the home
 * screen, may stack a second screen named by NativeActivity.c, may show a password-expiry warning,
 * and registers for FCM when no registration id is stored. The demo-mode and reset dialogs hand
 * their work to tasks queued on the wake provider.
 */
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
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.biometric.BiometricLoginScreen;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.gps.FusedLocationProvider;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.ViewStateListener;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.PreferenceStore;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

public class ActivationFlow implements AuthTask.AuthListener, Application.LifecycleListener {
    /**
     * Upper bound on the day count for the expiry warning. A count from 2 up to this value gets
     * the countdown text, and any larger count shows no dialog at all.
     */
    private int passwordAlertDays = 10;

    /**
     * The application resumed without a new start: the activity may be new, so the screen on top
     * of the stack is attached to it again.
     */
    public void onResume() {
	DialogManager.getInstance().refresh();
    }

    /**
     * Nothing of the flow is held while paused; the screen stack stays as it is.
     */
    public void onPause() {
    }

    /**
     * Chooses the text from the day count that DateUtils2.daysBetweenStrings(expiryDate,
     * currentDate) returns. A count of 1 or less, including zero and negative counts, gives the
     * start phrase plus "today.". A count of 4 gives the start phrase, then " in 4 ", then the
     * localized end phrase. Above passwordAlertDays the method returns before any dialog is built.
     */
    private void showPasswordExpiryAlert(String currentDate,
	    String expiryDate) {
	long diff = 0;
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

    /**
     * Builds a two-button warning that is made non-cancelable and beeps when shown. The cancel
     * button only dismisses the dialog. The update button pushes PasswordUpdateSettingsController
     * onto the screen stack and does not dismiss the dialog itself.
     */
    private void showAlertDialog(String message) {
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
	    }
	};
	DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		DialogManager.getInstance().push(
			new PasswordUpdateSettingsController());
	    }
	};
	MessageDialog dc = new MessageDialog("update.password.title", message,
		"confirm.cancel",
		"password.expire.alert.button",
		listener, updateListener);
	dc.setQuiet(true);
	dc.setBeepOnShow(true);
	dc.setCancelable(false);
	DialogManager.getInstance().showDialog(dc);
    }

    /**
     * FCM registration runs only when no registration id is saved yet and Play services are
     * present. The launch-on-power-up flag is then set to true in every case.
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
     * Lets the user edit the bridge URL. A vertical layout holds a localized label and a text
     * field prefilled with the current CommunicationService bridge URL. Everything is padded by 5
     * units scaled through DeviceUtils.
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
	if (!NativeActivity.e.isTouchScreenDevice()) {
	    urlEdit.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
	}
	ViewStyler.getInstance().applyStyle(urlEdit, "auth.dialog.text");
	urlEdit.setPadding(padding, padding, padding, padding);
	container.addView(urlEdit);

	// The update button stores the field's text as typed under device.bootp.bridgeurl. Cancel
	// leaves that setting as it was.
	DialogInterface.OnClickListener successListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		UserSettings.saveSetting(new UserSettingRecord(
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

	// The message is null because the custom view set below supplies the dialog's content.
	MessageDialog dc = new MessageDialog("bridgeurl.set", null,
		"update.title", "cancel.title",
		successListener, cancelListener);
	dc.setCustomView(container);
	DialogManager.getInstance().showDialog(dc);
    }

    /**
     * Routes on isUserVerified. A verified user gets the password login screen pushed on top of
     * the current stack. An unverified user gets the stack cleared and the password set-up screen.
     */
    public void onLoginResult(final AuthTask task, final ActivationUser user,
	    String pin, boolean isUserVerified) {
	if (isUserVerified) {
	    openMainScreen(task, user, pin);
	} else {
	    showLoginScreen(task, user, pin);
	}
    }

    /**
     * Screen-changing handlers clear the UI service's view-state listener first.
     */
    void openMainScreen(final AuthTask task, final ActivationUser user,
	    String pin) {
	ServiceManager.getInstance().getWakeProvider().addListener((ViewStateListener) null);
	// Unlike the other screen handlers, this one does not clear the stack, so
	// PasswordLoginController lands on top of whatever screens are already open.
	DialogManager.getInstance().push(
		new PasswordLoginController(task, user, pin));
    }

    void showActivationFailure(final AuthTask task, String pw) {
	// The analytics event is logged only when pw is non-null. A null pw still leads to the failure
	// screen, just without the event.
	if (pw != null)
	    AnalyticsUtil.logEvent("Activation.Fail");
	ServiceManager.getInstance().getWakeProvider().addListener((ViewStateListener) null);
	DialogManager.getInstance().clearStack();
	DialogManager.getInstance().push(new ActivationView(task, null, pw));
    }

    /**
     * Every reason code takes the same path. serialNo is passed to showActivationFailure as its pw
     * argument, so a non-null serial number is what logs the failure event.
     */
    public void onErrorCode(final AuthTask task, String serialNo, int reason) {
	showActivationFailure(task, serialNo);
    }

    /**
     * Leads to PinLoginViewController through showSuccessScreen, with pw and curPw as its user and
     * qrCode arguments.
     */
    public void onLoginError(final AuthTask task, String pw, String curPw) {
	showSuccessScreen(task, pw, curPw);
    }

    public void showErrorScreen(final AuthTask task, final String serialNo,
	    String phoneNo) {
	ServiceManager.getInstance().getWakeProvider().addListener((ViewStateListener) null);
	DialogManager.getInstance().clearStack();
	DialogManager.getInstance()
		.push(new PinAuthenticateViewController(task, serialNo,
			phoneNo));

    }

    /**
     * Besides clearing the stack, this handler closes any open dialog before pushing the biometric
     * screen. That screen receives this flow object along with the serial and phone numbers.
     */
    public void onPinAuthError(final AuthTask task, String serialNo,
	    String phoneNo) {
	ServiceManager.getInstance().getWakeProvider().addListener((ViewStateListener) null);
	DialogManager.getInstance().clearStack();
	DialogManager.getInstance().closeDialog();
	DialogManager.getInstance().push(new BiometricLoginScreen(task, this, serialNo, phoneNo));
    }

    public void onPinError(final AuthTask task, String pw, String curPw,
	    String phoneNo) {
	ServiceManager.getInstance().getWakeProvider().addListener((ViewStateListener) null);
	DialogManager.getInstance().clearStack();
	DialogManager.getInstance().push(
		new EulaController(task, pw, curPw, phoneNo));
    }

    public void onUserChanged(String userName) {
	UserSettings.setString("upw", userName);
    }

    public void showSuccessScreen(final AuthTask task, final String user,
	    String qrCode) {
	ServiceManager.getInstance().getWakeProvider().addListener((ViewStateListener) null);
	DialogManager.getInstance().clearStack();
	DialogManager.getInstance()
		.push(new PinLoginViewController(task, user, qrCode));
    }

    public void onReady(final AuthTask task) {
	ServiceManager.getInstance().getWakeProvider().addListener((ViewStateListener) null);
	DialogManager.getInstance().clearStack();
	// Trip monitoring starts only when the auto drive detection setting is on (it reads as off
	// when unset) and the timecard manager reports that no logout is required.
	if (UserSettings
		.getBoolean("auto.drive.detection.setting",
			false)) {
	    if (!TimecardActionManager.getInstance().isLogoutRequired()) {
		TripMotionDetectionService.getInstance().startMonitoring();
	    }
	}
	GpsStatusNotifier.instance = null;
	// Touch-screen devices get HomeController and all others get HomeListFragment. Either one
	// becomes the bottom of the freshly cleared stack.
	if(NativeActivity.e.isTouchScreenDevice()){
	    DialogManager.getInstance().push(new HomeController());
	} else {
	    DialogManager.getInstance().push(new HomeListFragment());
	}

	// The expiry warning is tried only when both the task's user name and password are non-blank.
	// userPassword is passed as the current-date string and userName as the expiry-date string.
	if (!StringUtils.isBlank(task.userName)
		&& !StringUtils.isBlank(task.userPassword)) {
	    showPasswordExpiryAlert(task.userPassword, task.userName);
	}

	// When NativeActivity.c equals one of the listed names, the matching screen is pushed above
	// home; the name JobListController opens JobsScreen. Any other value, a null, or an SDK below
	// Froyo adds no second screen.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
		&& NativeActivity.c != null) {
	    if (NativeActivity.c.equals("LocationListController")) {
		DialogManager.getInstance().push(new LocationListController());
	    } else if (NativeActivity.c.equals("TimesheetController")) {
		DialogManager.getInstance().push(new TimesheetController());
	    } else if (NativeActivity.c.equals("JobListController")) {
		DialogManager.getInstance().push(new JobsScreen());
	    } else if (NativeActivity.c.equals("MessageListController")) {
		DialogManager.getInstance().push(new MessageListController());
	    } else if (NativeActivity.c.equals("OptionsController")) {
		DialogManager.getInstance().push(new OptionsController());
	    } else if (NativeActivity.c.equals("FormListController")) {
		DialogManager.getInstance().push(new FormListController());
	    } else if (NativeActivity.c.equals("WorkerListController")) {
		DialogManager.getInstance().push(new WorkerListController());
	    } else if (NativeActivity.c.equals("VehicleListController")) {
		DialogManager.getInstance().push(new VehicleListController());
	    } else if (NativeActivity.c.equals("POIListController")) {
		DialogManager.getInstance().push(new POIListController());
	    }
	}

	// Same FCM rule as onComplete: register only when no id is stored and Play services are
	// available.
	String regId = UserSettings
		.getString("device.gcm.registrationid");
	if (StringUtils.isBlank(regId)) {
	    if (FusedLocationProvider.isPlayServicesAvailable()) {
		FCMReceiver.registerWithFcm();
	    }
	}
    }

    /**
     * Hands pw and curPw to showErrorScreen, where they become the serial and phone numbers given
     * to PinAuthenticateViewController.
     */
    public void onPinFailed(final AuthTask task, String pw, String curPw) {
	showErrorScreen(task, pw, curPw);
    }

    public void onPasswordChanged(final AuthTask task,
	    final ActivationUser user, final String message,
	    final boolean isError) {
	ServiceManager.getInstance().getWakeProvider().addListener((ViewStateListener) null);
	DialogManager.getInstance().clearStack();
	// The message and its error flag go to PasswordUpdateViewController, which becomes the only
	// screen on the cleared stack.
	DialogManager
		.getInstance()
		.push(new PasswordUpdateViewController(task, user, message,
			isError));
    }

    void showLoginScreen(final AuthTask task, final ActivationUser user,
	    String pw) {
	ServiceManager.getInstance().getWakeProvider().addListener((ViewStateListener) null);
	DialogManager.getInstance().clearStack();
	// Reached from onLoginResult when the user is not verified.
	DialogManager.getInstance().push(
		new PasswordSetUpViewController(task, user, pw));
    }

    /**
     * Once the user confirms, the deactivate task is queued on the UI service.
     */
    public void onDemoMode(final AuthTask task) {
	DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		ServiceManager.getInstance().getWakeProvider()
			.enqueue(new com.brasatix.device.system.DeactivateDeviceTask());
		dialog.dismiss();
	    }
	};
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
	    }
	};
	// The confirmation text is localized here, while the title and button arguments are passed as
	// keys. The No button only dismisses the dialog and queues nothing.
	MessageDialog dc = new MessageDialog(
		"activation.deactivating.title", Localizer
			.getInstance().localize("activation.deactivating.confirm"),
		"confirm.yes", "confirm.no", acceptListener,
		cancelListener);
	DialogManager.getInstance().showDialog(dc);
    }

    /**
     * Once the user confirms, the dialog is dismissed and the clear-data task is queued on the UI
     * service.
     */
    public void onReset(final AuthTask task) {
	DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
		ServiceManager.getInstance().getWakeProvider()
			.enqueue(new ClearDataTask());
	    }
	};
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
	    }
	};
	MessageDialog dc = new MessageDialog("cleardata.title", Localizer
		.getInstance().localize("cleardata.confirm"), "confirm.yes",
		"confirm.no", acceptListener, cancelListener);
	DialogManager.getInstance().showDialog(dc);
    }
}
