/*
 * Runs the sign-in flow as a Task: doWork calls autoLogin. autoLogin either activates the device
 * with its phone number or, on an activated engine, chooses a PIN path from the stored login mode.
 * Each server step is an anonymous request queued on the wake provider or the communication
 * service; the steps are activation, PIN login, password login, PIN authentication and password
 * set or update. Their onComplete and onError callbacks turn server results into calls on the one
 * AuthListener through the notify methods. After a login, runPostLoginSetup uses
 * computeEulaDisplayType to decide whether an agreement prompt comes first. acknowledgeEvent
 * records the acceptance and runs the setup again, with eulaState carrying the prompt state
 * between these calls.
 */
package com.brasatix.biz.auth;

import com.brasatix.device.Application;
import com.brasatix.device.communication.task.ErrorMessages;
import com.brasatix.device.communication.task.ServerException;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class AuthTask extends Task {

	/**
	 * Reads the stored mode, 0 when unset. autoLogin treats 2, 1 and 4 differently, and
	 * activation's onComplete skips the direct PIN login in mode 4.
	 */
	public static int getLoginMode() {
		return UserSettings.getInt("login.mode", 0);
	}

	private static final Logger2 LOG = Logger2.getLogger("UIInfo");
	private AuthListener authListener;
	/**
	 * Holds the last value from computeEulaDisplayType: 0 nothing to show, 1 start message, 2
	 * EULA. computeEulaDisplayType reads it back, so a prompt already shown changes what the next
	 * call returns.
	 */
	private int eulaState = 0;
	/**
	 * login's onComplete fills userName and userPassword with getPreviousEndTime and
	 * getServerDatetime from its request.
	 */
	protected String userPassword;

	protected String userName;

	public AuthTask(AuthListener l) {
		super("Authenticating");
		authListener = l;
	}

	private void autoLogin() {
		Application settings = Application.getInstance();
		ActivationSettings engineSettings = settings.getEngine();
		ActivationUser us = settings.getUserSettings();
		// With no activation, the phone number is the activation key. A SecurityException or an
		// empty number reports an activation error with a null message, and no request is sent.
		if (!engineSettings.isActivated()) {

			String pn = null;
			try {
				pn = ServiceManager.getInstance().getPhoneService().getPhoneNumber();
			} catch (SecurityException e) {
				LOG.warn("AuthTask", "Error getting phone number", e);
			}
			if (StringUtils.isEmpty(pn)) {
				this.notifyActivationError(null);
				return;
			}
			activate(pn);
		} else {
			int loginMode = getLoginMode();
			// With a stored PIN, mode 2 logs in with it. Modes 1 and 4, and every other mode,
			// reach notifyPinResult only when the PIN is non-empty and the biometric service
			// allows offline login, and report a failure otherwise. Only mode 1 passes the PIN
			// along to the listener.
			if (us.hasPin()) {
				if (loginMode == 2) {
					loginWithPin(us.getPin());
				} else if (loginMode == 1) {
					if ((!us.getPin().equals("")) && ServiceManager.getInstance().getBiometricService().canLoginOffline()) {
						notifyPinResult(us.getPin(), null);
					} else {
						notifyLoginError(us.getPin(), null);
					}
				} else if (loginMode == 4) {
					if ((!us.getPin().equals("")) && ServiceManager.getInstance().getBiometricService().canLoginOffline()) {
						notifyPinResult(null, null);
					} else {
						notifyPinFailed(null, null);
					}
				} else {
					if ((!us.getPin().equals("")) && ServiceManager.getInstance().getBiometricService().canLoginOffline()) {
						notifyPinResult(null, null);
					} else {
						notifyLoginError(null, null);
					}
				}
			} else if (loginMode == 4) {
				notifyPinFailed(null, null);
			} else {
				notifyLoginError(null, null);
			}
		}
	}

	private void showStartupMessage() {
		// When agreement.diplay is true, which is also the default, the recorded start-message
		// time is cleared on each login.
		if (UserSettings.getBoolean("agreement.diplay", true)) {
			UserSettings.removeSetting("StartupMessageDisplayEventTime");
		}
	}

	public void setPassword(final ActivationUser user, final String password) {

		// The request passes null as the current password. On success the listener gets a login
		// result with retry true.
		PasswordChangeRequest loginCommTask = new PasswordChangeRequest(user, null,
				password) {

			@Override
			protected void onComplete() {
				super.onComplete();
				notifyLoginResult(user, null, true);
			}

			@Override
			protected void onError(Exception ex) {
				if (ex instanceof ServerException) {
					// catch comm exception for special instructions
					log.info("AuthTask", "Set Password Comm Exception: ", ex);
					ServerException se = (ServerException) ex;
					// Server code MDM51 goes to the base onError, and any exception from that is
					// only logged. Other server codes report the server's detail with retry false.
					if (se.getCode().equals("MDM51")){
						try {
							super.onError(ex);

						} catch (Exception e) {
							log.error("AuthTask", "Error in handing the deactivation..", e);
						}
					} else {
						notifyLoginResult(user, se.getDetail(), false);
					}
				} else {
					notifyLoginResult(user, Localizer.getInstance().getString(
							"error.serverError.message"), false);
				}
			}
		};
		ServiceManager.getInstance().getWakeProvider().enqueue(loginCommTask);
	}

	public void updatePassword(final ActivationUser user,
			final String currentPassword, final String newPassword) {

		PasswordChangeRequest loginCommTask = new PasswordChangeRequest(user,
				currentPassword, newPassword) {

			@Override
			protected void onComplete() {
				super.onComplete();
				notifyLoginResult(user, null, true);
				// When the biometric password store is enabled, the new password is also kept
				// under "upw".
				if (ServiceManager.getInstance().getBiometricService().isPasswordStoreEnabled())
					UserSettings.setString("upw", newPassword);
			}

			@Override
			protected void onError(Exception ex) {
				if (ex instanceof ServerException) {
					// catch comm exception for special instructions
					log.info("AuthTask", "Update Password Comm Exception: ", ex);
					ServerException se = (ServerException) ex;
					if (se.getCode().equals("MDM51")){
						try {
							super.onError(ex);

						} catch (Exception e) {
							log.error("AuthTask", "Error in handing the deactivation..", e);
						}
					} else {
						ErrorMessages.getInstance();
						// The mapped message for the sub-code is used, or the server detail when
						// it is blank. Sub-code "10" tells the listener to clear the current
						// password.
						String errorMessage = ErrorMessages.getMessage(se
								.getSubCode());
						if (StringUtils.isBlank(errorMessage)) {
							errorMessage = se.getDetail();

						}

						notifyPasswordUpdateResult(user, errorMessage, se
								.getSubCode().equals("10"));
					}
				} else {
					log.error("AuthTask", "Update Password Exception: ", ex);
					notifyPasswordUpdateResult(user, Localizer.getInstance().getString(
							"error.serverError.message"), false);
				}
			}
		};
		ServiceManager.getInstance().getWakeProvider().enqueue(loginCommTask);
	}

	public void login(final ActivationUser user, final String password,
			final boolean shouldStorePassword) {

		// Login Task.
		LoginCommTask2 loginCommTask = new LoginCommTask2(user.getPin(),
				UserSettings.getBoolean("device.force.eula", false), password) {
			@Override
			protected void onError(Exception ex) {
				// catch comm exception for special instructions
				if (ex instanceof ServerException) {
					log.info("AuthTask", "Login Comm Exception: ", ex);
					ServerException se = (ServerException) ex;
					if (se.getCode().equals("MDM51")) {
						try {
							super.onError(ex);
						} catch (Exception e) {
							log.error("AuthTask",
									"Error in handing the deactivation..", e);
						}
					} else {
						ErrorMessages.getInstance();
						String errorMessage = ErrorMessages.getMessage(se
								.getSubCode());
						String subCode = se.getSubCode();
						// Sub-code "8" removes the stored "upw" password, but only when storing
						// was asked for.
						if (shouldStorePassword
								&& subCode
										.equals("8")) {
							UserSettings.removeSetting("upw");
						}

						// Every sub-code except "9" reports the server detail as a login result
						// with retry true. Only "9" goes to the password-update callback with the
						// mapped message.
						if (subCode.equals("8")
								|| !subCode
										.equals("9")) {
							notifyLoginResult(user, se.getDetail(), true);
						} else {
							notifyPasswordUpdateResult(user, errorMessage,
									false);
						}
					}
				} else {
					log.error("AuthTask", "Login Exception: ", ex);
					notifyLoginResult(
							user,
							Localizer.getInstance().getString("error.loginError.message"), true);
				}
			}

			@Override
			protected void onComplete() {
				super.onComplete();
				// On success the password is passed to the listener only when the password store
				// is enabled. The session is then marked started and the post-login setup runs.
				if (ServiceManager.getInstance().getBiometricService().isPasswordStoreEnabled())
					notifyUserInfo(password);
				Application.getInstance().markSessionStart();
				// login was successful!!
				userName = getPreviousEndTime();
				userPassword = getServerDatetime();

				showStartupMessage();
				runPostLoginSetup();
				ServiceManager.getInstance().getBiometricService().onLoggedIn();
			}
		};

		ServiceManager.getInstance().getWakeProvider().enqueue(loginCommTask);

	}

	public void activate(String number) {
		// An empty or null number gets a localized error and no request is sent.
		if (StringUtils.isEmpty(number)) {
			this.notifyActivationError(Localizer.getInstance().getString(
					"activation.failed.emptynumber"));
			return;
		}
		// reserved number: ask for activation instead of contacting the server
		if (number.equals("999999999")) {
			notifyLoginRequired();
			return;
		}

		ActivationRequest ar = new ActivationRequest(number) {
			@Override
			protected void onError(Exception ex) {
				String errorMessage;

				if (ex instanceof ServerException) {
					log.info("AuthTask", "Activation Comm Exception: ", ex);
					ErrorMessages.getInstance();
					ServerException se = (ServerException) ex;
					// The mapped message for the sub-code is preferred, and the server detail is
					// used when it is blank.
					errorMessage = ErrorMessages.getMessage(se.getSubCode());
					if (StringUtils.isBlank(errorMessage))
						notifyActivationError(se.getDetail());
					else {
						notifyActivationError(errorMessage);
					}

				} else {
					log.error("AuthTask", "Activation Exception: ", ex);
					notifyActivationError(Localizer.getInstance().getString(
							"error.serverError.message"));
				}
			}

			@Override
			protected void onComplete() {
				super.onComplete();
				int loginMode = getLoginMode();
				// If activation returned a non-empty user and the mode is not 4, that value is
				// used as the PIN. Otherwise autoLogin runs again, which checks activation again.
				if ((getUser() != null) && (getUser().length() > 0)
						&& (loginMode != 4)) {
					loginWithPin(getUser());
				} else {
					autoLogin();
				}
			}
		};
		ServiceManager.getInstance().getWakeProvider().enqueue(ar);
	}

	/**
	 * Every notify method does nothing when authListener is null, so results are dropped when no
	 * listener was given.
	 */
	void notifyStatus(String errorMessage, int errorCode) {
		if (authListener != null) {
			authListener.onErrorCode(this, errorMessage, errorCode);
		}

	}

	void notifyPinFailed(String pin, String message) {
		if (authListener != null) {
			authListener.onPinFailed(this, pin, message);
		}

	}

	void notifyLoginFailed(String title, String message, String eventType) {
		if (authListener != null) {
			authListener.onPinError(this, title, message, eventType);
		}

	}

	void notifyLoginResult(ActivationUser user, String loginErrorMessage,
			boolean retry) {
		if (authListener != null) {
			authListener.onLoginResult(this, user, loginErrorMessage, retry);
		}
	}

	/**
	 * Forwards to onPinAuthError. autoLogin uses this when offline login is allowed.
	 */
	void notifyPinResult(String retry, String message) {
		if (authListener != null) {
			authListener.onPinAuthError(this, retry, message);
		}
	}

	/**
	 * A PIN is rejected when it is blank or has any non-digit: "" and "12a4" fail, "1234" passes.
	 */
	public boolean isInvalidPin(String pin) {
		return StringUtils.isBlank(pin) || !StringUtils.isNumeric(pin);
	}

	public void startDeviceSetup() {
		ServiceManager.getInstance().getWakeProvider().enqueue(new com.brasatix.device.system.DeviceSetupTask());
	}

	void notifyPasswordUpdateResult(ActivationUser user, String message,
			boolean clearCurrentPassword) {
		if (authListener != null) {
			authListener.onPasswordChanged(this, user, message,
					clearCurrentPassword);
		}
	}

	public void loginWithPin(String pin) {
		// Checks run in this order: format, the demo PIN, the reset PIN, a match with the stored
		// PIN, and only then a server request.
		if (isInvalidPin(pin)) {
			notifyLoginError(
					pin,
					Localizer.getInstance().getString("login.invalidpin.message"));
			return;
		}

		if (pin.equals("333333333")) {
			notifyDemoMode();
			return;
		}

		if (pin.equals("000000000")) {
			notifyReset();
			return;
		}

		Application settings = Application.getInstance();
		ActivationUser us = settings.getUserSettings();
		if (pin.equals(us.getPin())) { // try to avoid a trip to server
			// The stored PIN is passed on as loginWithPassword's argument.
			loginWithPassword(us.getPin());
			return;
		}

		LoginCommTask2 loginCommTask = new LoginCommTask2(pin,
				UserSettings.getBoolean("device.force.eula", false)) {
			@Override
			protected void onError(Exception ex) {
				
				String errorMessage;
				if (ex instanceof ServerException) {
					log.info("AuthTask", "Login Comm Exception: ", ex);
					ServerException se = (ServerException) ex;
					// MDM51, and MDM2 with sub-code "8", are handed to the base onError. Any other
					// server code reports its detail with a null PIN.
					if (se.getCode().equals("MDM51")) {
						try {
							super.onError(ex);
						} catch (Exception e) {
							log.error("AuthTask",
									"Error in handing the deactivation..", e);
						}
					} else if (se.getCode().equals("MDM2")&& se.getSubCode().equals("8")){
						try {
							super.onError(ex);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					} else {

						errorMessage = se.getDetail();
						notifyLoginError(null, errorMessage);
					}

				} else {
					log.error("AuthTask", "Login Exception: ", ex);
					notifyLoginError(
							null,
							Localizer.getInstance().getString("error.loginError.message"));
				}
			}

			@Override
			protected void onComplete() {
				super.onComplete();
				Application.getInstance().markSessionStart();
				// login was successful!!

				showStartupMessage();
				runPostLoginSetup();
				ServiceManager.getInstance().getBiometricService().onLoggedIn();
			}
		};
		ServiceManager.getInstance().getWakeProvider().enqueue(loginCommTask);
	}

	void notifyLoginError(String pin, String message) {
		if (authListener != null) {
			authListener.onLoginError(this, pin, message);
		}
	}

	void notifyLoginRequired() {
		if (authListener != null) {
			authListener.onActivationNeeded(this);
		}
	}

	void runPostLoginSetup() {

		// eulaState is updated before the branch, so a later computeEulaDisplayType call sees that
		// this prompt was shown.
		eulaState = computeEulaDisplayType();
		final String eventKey;
		final String key;
		// State 2 sends the EULA text from eula.text and returns before any sync is queued. The
		// sync then waits until acknowledgeEvent calls this method again.
		if (eulaState == 2) {
			key = "eula.text";
			eventKey = "verizon.eula.display.event.time";
			notifyLoginFailed(
					Localizer.getInstance().getString("acceptterms.verizon.eula.title"),
					UserSettings.getString(key), eventKey);
			return; // have to handle the verizon eula first
		} else if (eulaState == 1) {
			key = "acceptterms.title";
			eventKey = "acceptterms.message";
			notifyLoginFailed(Localizer.getInstance().getString(key),
					Localizer.getInstance().getString(eventKey), "StartupMessageDisplayEventTime");
		}

		// now we run update
		Task t = new Task(Localizer.getInstance().getString("updating.title")) {
			@Override
			protected void doWork() {
				ServiceManager.getInstance().getCommunicationService().requestSyncNow();

				ServiceManager.getInstance().getWakeProvider()
						.enqueue(ServiceManager.getInstance().getSecondaryStartupTasks());
			}
		};

		ServiceManager.getInstance().getWakeProvider().enqueue(t);
		if (eulaState == 0) {
			Application.getInstance().autoSuspend();
			notifyReady();
		}
	}

	public void loginWithPassword(String salt) {

		// The salt argument is the PIN the request sends.
		LoginCommTask2 loginCommTask = new LoginCommTask2(salt,
				UserSettings.getBoolean("device.force.eula", false)) {

			@Override
			protected void onComplete() {
				super.onComplete();
				// authListener is called without a null check, so this path needs a listener.
				authListener.onComplete();
			}

			@Override
			protected void onError(Exception ex) throws Exception {

				String errorMessage;
				if (ex instanceof ServerException) {
					log.info("AuthTask", "Login Comm Exception: ", ex);
					ServerException se = (ServerException) ex;
					if (se.getCode().equals("MDM51")) {
						try {
							super.onError(ex);
						} catch (Exception e) {
							log.error("AuthTask",
									"Error in handing the deactivation..", e);
						}
					} else if (se.getCode().equals("MDM2")) {
						// For MDM2, retryRead is called before the base onError.
						this.retryRead();
						try {
							super.onError(ex);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						errorMessage = se.getDetail();
						notifyLoginError(null, errorMessage);
					}
				} else {
					// no answer (offline): the worker stays signed in and the queued login is
					// sent again after the comm service's back-off
					log.error("AuthTask", "Login Exception: ", ex);
					throw ex;
				}
			}
		};
		// Unlike the other requests, this one goes to the communication service's queue.
		ServiceManager.getInstance().getCommunicationService().queueTask(loginCommTask);

		// the session starts right away, without waiting for the server
		Application.getInstance().markSessionStart();
		showStartupMessage();

		runPostLoginSetup();
		ServiceManager.getInstance().getBiometricService().onLoggedIn();
	}

	void authenticatePin(final String pin) {
		// Uses the same special PINs as loginWithPin, but format failures go to onPinFailed
		// instead of onLoginError.
		if (isInvalidPin(pin)) {
			notifyPinFailed(pin,
					Localizer.getInstance().getString("login.invalidpin.message"));
			return;
		}

		if (pin.equals("333333333")) {
			notifyDemoMode();
			return;
		}

		if (pin.equals("000000000")) {
			notifyReset();
			return;
		}

		Application settings = Application.getInstance();
		ActivationUser us = settings.getUserSettings();
		if (pin.equals(us.getPin())) {
			// A matching stored PIN skips the server. The retry flag is true when the stored
			// expiry date parses to a value above 0, and parseLong throws when the value is not
			// numeric.
			notifyLoginResult(us, null,
					Long.parseLong(us.getPasswordExpiryDate()) > 0);
			return;
		}

		// LoginCommTask's onComplete writes the work id and expiry date into this user. That
		// happens in super.onComplete, before this callback reads the expiry.
		final ActivationUser user = new ActivationUser(pin);

		LoginCommTask loginCommTask = new LoginCommTask(user) {
			@Override
			protected void onError(Exception ex) {
				if (ex instanceof ServerException) {
					log.info("AuthTask", "AuthenticatePin Comm Exception: ", ex);
					ServerException se = (ServerException) ex;
					if (se.getCode().equals("MDM51")) {
						try {
							super.onError(ex);
						} catch (Exception e) {
							log.error("AuthTask",
									"Error in handing the deactivation..", e);
						}
					} else {
						// Sub-code "15" also clears the stored PIN before the failure is reported.
						if (se.getSubCode().equals("15")) {
							Application.getInstance().getUserSettings()
									.clearPin();
						}
						ErrorMessages.getInstance();
						String errorMessage = ErrorMessages.getMessage(se
								.getSubCode());
						if (StringUtils.isBlank(errorMessage))
							notifyPinFailed(null, se.getDetail());
						else
							notifyPinFailed(null, errorMessage);

						log.info("AuthTask", "Pin authentication Exception: ",
								ex);
					}
				} else {
					log.error("AuthTask", "Pin authentication Exception: ", ex);
					notifyPinFailed(
							null,
							Localizer.getInstance().getString("error.serverError.message"));
				}
			}

			@Override
			protected void onComplete() {
				super.onComplete();
				notifyLoginResult(user, null,
						Long.parseLong(user.getPasswordExpiryDate()) > 0);
			}
		};

		ServiceManager.getInstance().getWakeProvider().enqueue(loginCommTask);
	}

	int computeEulaDisplayType() {

		boolean eulaExists = !StringUtils.isBlank(UserSettings
				.getString("eula.text"));
		String eulaEventTimeStr = UserSettings
				.getString("verizon.eula.display.event.time");
		// Returns 2 only when no prompt is pending (eulaState 0), eula.text is not blank, and
		// either no EULA time is recorded or device.force.eula is set.
		if (eulaState != 2 && eulaState != 1 && eulaExists
				&& (eulaEventTimeStr == null
						|| UserSettings.getBoolean("device.force.eula", false))) {
			return 2;
		}

		// The start message counts as present only when its localized text is not blank and
		// differs from the key itself.
		boolean startMessageExists = !StringUtils.isBlank(Localizer.getInstance()
				.getString("acceptterms.message"))
				&& !Localizer.getInstance().getString("acceptterms.message")
						.equals("acceptterms.message");

		boolean agreementDisplay = UserSettings.getBoolean("agreement.diplay",
				true);

		String startMessageDisplayEventTime = UserSettings
				.getString("StartupMessageDisplayEventTime");

		// Example: after the EULA is acknowledged, eulaState is 2, so the first test fails. If the
		// start message exists and no time is recorded, this returns 1. Once that is acknowledged,
		// eulaState 1 makes this return 0.
		if ((eulaState == 1) || !startMessageExists
				|| ((startMessageDisplayEventTime != null) && !agreementDisplay)) {
			return 0;
		}
		return 1;

	}

	public void acknowledgeEvent(String eventKey) {
		// Only the EULA key removes the force flag and queues a SubmitEventRequest with type 28.
		if ("verizon.eula.display.event.time".equals(eventKey)) {
			UserSettings.removeSetting("device.force.eula");
			Date now = new Date();
			SubmitEventRequest eventRequest = new SubmitEventRequest(now,
					28, null);
			ServiceManager.getInstance().getCommunicationService().queueTask(eventRequest);
		}
		// The time is stored under whatever key the prompt carried; for state 1 that is
		// StartupMessageDisplayEventTime.
		UserSettings.setString(eventKey, (System.currentTimeMillis() + ""));
		runPostLoginSetup();
	}

	void notifyDemoMode() {
		if (authListener != null) {
			authListener.onDemoMode(this);
		}

	}

	void notifyActivationError(String message) {
		// Activation errors always reach onErrorCode with status -1.
		notifyStatus(message, Integer.parseInt("-1"));
	}

	void notifyReady() {
		if (authListener != null) {
			authListener.onReady(this);
		}
	}

	void notifyUserInfo(String password) {
		if (authListener != null) {
			authListener.onUserChanged(password);
		}
	}

	@Override
	public void doWork() {

		autoLogin();
	}

	void notifyReset() {
		if (authListener != null) {
			authListener.onReset(this);
		}
	}

	/**
	 * The callbacks the task reports to. Every notify method maps to one of these, though the
	 * names do not always match, for example notifyLoginFailed calls onPinError.
	 */
	public static interface AuthListener {

		public void onLoginResult(AuthTask activation, ActivationUser user,
				String message, boolean clearPassword);

		void onErrorCode(AuthTask auth, String msg, int status);

		void onLoginError(AuthTask task, String pin, String message);

		public void onPinError(AuthTask task, String title, String message,
				String eventKey);

		public void onUserChanged(String pn);

		void onActivationNeeded(AuthTask task);

		public void onReady(AuthTask task);

		public void onPasswordChanged(AuthTask task, ActivationUser user,
				String message, boolean clearPassword);

		public void onComplete();

		public void onPinFailed(AuthTask task, String pin, String message);

		public void onDemoMode(AuthTask task);

		public void onReset(AuthTask task);

		void onPinAuthError(AuthTask authTask, String pinEntered, String serverChallenge);
	}
}
