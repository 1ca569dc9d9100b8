package com.brasatix.device;

/**
 * What the application and the notification service ask of the process that hosts them
 * (BackgroundService): launching the UI, dialogs or notifications, alarms, and exit.
 */
public interface AppLauncher {

	/** Starts the activity with the given notification id and start type, if it is not running. */
	void resumeStart(String notificationId, String appStartType);

	/** Tells the user the device was deactivated (or must log in again); reset clears the data. */
	void deactivate(boolean reset, String errorTitleText, String errorDescText);

	/** Schedules the automatic restart of the app after it is closed. */
	void setAutoStartAlarm();

	/** Arms the session expiry timer for the given period. */
	void scheduleSessionExpiry(int interval);

	/** Shows a message as a dialog, or as a notification when the UI is not started. */
	void showMessage(String title, String message);

	/** Schedules the alarm for the end of the hours of operation. */
	void onHooExit();

	/** Schedules a start of the app one minute from now. */
	void scheduleStartAlarm();

	/** Closes the UI, stops the service and exits the process. */
	void shutdown();

	/** Stops drive detection. */
	void stopMotionDetection();

	/** Moves the activity to the back. */
	void moveToBackground();

	/** Drops the push registration and the power-up launch flag. */
	void refreshFcmRegistration();

	/** Synchronizes and authenticates again. */
	void updateSettings();
}
