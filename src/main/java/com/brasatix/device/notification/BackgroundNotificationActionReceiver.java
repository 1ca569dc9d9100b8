/*
 * Turns taps on notification action buttons into app work: timecard actions, trip and job prompts,
 * location-consent answers, mileage choices and session-timer resets. onReceive saves the
 * receiving Context in a static field, makes sure NativeActivity is running, then calls
 * handleNotificationAction, which maps the action id to a timecard action index and routes to a
 * handler. The static context and pendingAction_array_index are shared by every static method and
 * by TaskCallback, so the helpers that use context only work after onReceive has run at least
 * once. Timecard actions run as TimecardActionTask on the wake provider, and TaskCallback reports
 * back by saving status, scheduling the next notification and showing dialogs.
 */
package com.brasatix.device.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.brasatix.biz.auth.AuthTask;
import com.brasatix.biz.form.FormController;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.FormTask;
import com.brasatix.biz.job.Job;
import com.brasatix.biz.job.JobsScreen;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.biz.mileage.TripState;
import com.brasatix.biz.settings.SettingsBase;
import com.brasatix.biz.timecard.TimecardAction;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.biz.timecard.TimecardActionTask;
import com.brasatix.biz.timecard.TimesheetController;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.gps.GpsService;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class BackgroundNotificationActionReceiver extends BroadcastReceiver {

	/**
	 * Set on each onReceive and read by the static helpers and TaskCallback to send broadcasts and
	 * start the activity.
	 */
	private static Context context;
	/**
	 * Holds the timecard action index for the current notification action. TaskCallback copies it
	 * when created, so a newer action that arrives before the task finishes does not change which
	 * index gets saved.
	 */
	private static int pendingAction_array_index;

	/**
	 * Ends an open auto-detected trip and refreshes the trip screen if one is on the dialog stack.
	 */
	public static void showEndTripDialog() {
		RecordCondition rc1 = new RecordCondition("END_TIME", 1,
				RecordCondition.MISSING);
		RecordCondition rc2 = new RecordCondition("EVENT_SOURCE", 1,
				Integer.valueOf(Trip.EventSource.EVENT_SOURCE_AUTO_DETECT
						.getValue()));
		// Combines the "no end time" and "auto-detect source" conditions into one query, so trips
		// entered another way are left alone.
		RecordCondition rc = new RecordCondition(rc1, 7, rc2);
		SortableList trips = ServiceManager.getInstance().getPersistenceService().query(
				Trip.tripType, rc);

		if (trips.size() > 0) {

			// Only the first match is ended, even if the query returns several open trips.
			TripState.endTrip((Trip) trips.get(0));
		}

		boolean found = DialogManager.getInstance().popTo(
				TripController.class);

		// popTo has already unwound the stack to the TripController, so back() removes it and a
		// new TripController takes its place.
		if (found) {
			DialogManager.getInstance().back();
			DialogManager.getInstance().push(new TripController());
		}
	}

	/**
	 * Maps a notification action id to a timecard action index and dispatches it; ids not listed
	 * leave the index at 0 and nothing happens. For example 15 gives index 1 and 24 gives index 4,
	 * both run as timecard actions, while 28 gives index 28, which goes to handleMileageAction.
	 */
	public static void handleNotificationAction(final int paramInt) {
		pendingAction_array_index = 0;

		if (paramInt == 15) {
			pendingAction_array_index = 1;
		} else if (paramInt == 16) {
			pendingAction_array_index = 2;
		} else if (paramInt == 17) {
			pendingAction_array_index = 3;
		} else if (paramInt == 18) {
			pendingAction_array_index = 4;
		} else if (paramInt == 20) {
			pendingAction_array_index = 20;
		} else if (paramInt == 21) {

			// Action 21 only becomes the jobs prompt when the close-open-jobs setting is on and a
			// job timer is running; otherwise it runs timecard action 4 directly.
			if (UserSettings.getBoolean("device.close.open.jobs", false)
					&& Job.hasRunningTimer()) {
				pendingAction_array_index = 21;
			} else {
				pendingAction_array_index = 4;
			}

		} else if (paramInt == 23) {
			pendingAction_array_index = 23;
		} else if (paramInt == 24) {
			pendingAction_array_index = 4;
		} else if (paramInt == 26) {
			pendingAction_array_index = 26;
		} else if (paramInt == 28) {
			pendingAction_array_index = 28;
		} else if (paramInt == 29) {
			pendingAction_array_index = 29;
		} else if (paramInt == 30) {
			pendingAction_array_index = 30;
		} else if (paramInt == 32) {
			pendingAction_array_index = 32;
		} else if (paramInt == 33) {
			pendingAction_array_index = 33;
		} else if (paramInt == 34) {
			pendingAction_array_index = 34;
		} else if (paramInt == 35) {
			pendingAction_array_index = 35;
		}

		if (pendingAction_array_index != 0) {

			// Action 20 opens the trip screen and clears notification 19, the prompt it came from.
			if (pendingAction_array_index == 20) {
				showTripDialog(false);
				new NotificationHelper(NativeActivity.instance);
				NotificationHelper.cancel(19);
				return;
			}

			if (pendingAction_array_index == 21
					&& UserSettings.getBoolean("device.close.open.jobs", false)
					&& Job.hasRunningTimer()) {

				// Replaces the current prompt with notification 22, whose buttons send actions 23
				// and 24 back through this receiver.
				new NotificationHelper(context)
						.show(
								22,
								23,
								24,
								Localizer.getInstance().getString(
										"job.close.title"),
								Localizer
										.getInstance()
										.getString("timecards.endshift.jobs.alert"),
								Localizer.getInstance()
										.getString("confirm.yes"), Localizer
										.getInstance().getString("confirm.no"),
								new Date().getTime(),
								null);

				new NotificationHelper(NativeActivity.instance);

				NotificationHelper.cancel(19);
				return;
			}

			// Action 23 brings the jobs screen forward; action 24 instead maps to index 4 and runs
			// the timecard action.
			if (pendingAction_array_index == 23) {
				resumeAppFromAction();
				return;
			}

			if (pendingAction_array_index == 26) {
				NativeActivity.instance.resetSessionTimer();
				new NotificationHelper(NativeActivity.instance);
				NotificationHelper.cancel(26);
				return;
			}

			if (pendingAction_array_index == 32
					|| pendingAction_array_index == 33
					|| pendingAction_array_index == 34
					|| pendingAction_array_index == 35) {
				// Consent and mileage handlers get the raw action id, not the index, because their
				// switches are keyed on the id.
				handleConsentAction(paramInt);
				return;
			}

			if (pendingAction_array_index == 28
					|| pendingAction_array_index == 29
					|| pendingAction_array_index == 30) {
				handleMileageAction(paramInt);
				return;
			}

			handleTimecardAction(paramInt);
			return;

		}

	}

	/**
	 * Starts NativeActivity when no instance exists, tagging the intent as a local start and
	 * attaching the notification id when one is given.
	 */
	private void startActivityFromNotification(Context paramContext,
			String paramString) {
		Intent localIntent = new Intent(paramContext, NativeActivity.class);

		localIntent.setAction("NOTIFY_START_APP");
		localIntent.setFlags(268435456);

		localIntent.putExtra("INVOCATION_TYPE", "APP_START_TYPE_LOCAL_START");

		if (!StringUtils.isBlank(paramString)) {
			localIntent.putExtra("NOTIFICATION_ID", paramString);
		}

		Log.d("XORA/BackgroundNotificationActionReceiver",
				"Starting the activity from Notification Action Receiver ...");

		paramContext.startActivity(localIntent);
	}

	/**
	 * Shows the trip screen for the first trip with no end time, or a blank TripController when
	 * none is open. If a TripController is already on the stack, the stack is popped to it and the
	 * app is only brought forward, so no second controller is pushed. startTrip picks the view
	 * origin: home when true, timesheet when false.
	 */
	public static void showTripDialog(boolean startTrip) {

		RecordCondition rc = new RecordCondition("END_TIME",
				1, RecordCondition.MISSING);

		SortableList trips = ServiceManager.getInstance().getPersistenceService()
				.query(Trip.tripType, rc);
		TripController sc = null;

		if (trips.size() > 0) {

			boolean found = DialogManager.getInstance().popTo(
					TripController.class);

			if (found) {
				resumeAppForInput();
				return;

			} else {
				sc = startTrip ? new TripController(((Trip) trips.get(0))
						.getClientId(), AbstractViewController.ViewOrigin.ISFROM_HOME)
						: new TripController(((Trip) trips.get(0))
								.getClientId(), AbstractViewController.ViewOrigin.ISFROM_TIMESHEET);
			}

		} else {

			sc = new TripController();
		}

		DialogManager.getInstance().push(sc);

		resumeAppForInput();
	}

	/**
	 * Pushes the jobs screen, closes the notification shade with the system-dialogs broadcast,
	 * brings NativeActivity to the front and clears job-prompt notification 22.
	 */
	public static void resumeAppFromAction() {
		DialogManager.getInstance().push(new JobsScreen());

		Intent localIntent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");

		context.sendBroadcast(localIntent);

		Intent localIntentResume = new Intent(context, NativeActivity.class);
		localIntentResume.setFlags(268435456);

		context.startActivity(localIntentResume);
		Window localWindow = NativeActivity.instance.getWindow();
		localWindow.addFlags(4194304);
		localWindow.addFlags(2097152);

		new NotificationHelper(NativeActivity.instance);
		NotificationHelper.cancel(22);

	}

	/**
	 * Actions 34 and 35 answer the OOH-start consent request and 32 and 33 answer the HOO-end one.
	 * A yes only records consent and queues the event with true. A no also requests a fix,
	 * reschedules providers and sets the GPS mode to the same event id.
	 */
	public static void handleConsentAction(int paramInt) {
		GpsService service = ServiceManager.getInstance().getGpsService();

		switch (paramInt) {
		case 34:
			AnalyticsUtil.logEvent("tracking.consent.yes");
			service.setConsentState(GpsService.ConsentState.CONSENT_YES);
			ServiceManager.getInstance().getCommunicationService()
					.queueTask(new SubmitEventRequest("OOH consent task", new Date(),
							GpsService.GpsEventId.OOH_START_REQUEST_EVENT_ID.getEventId(),
							true));
			break;

		case 35:
			AnalyticsUtil.logEvent("tracking.consent.no");
			service.setConsentState(GpsService.ConsentState.CONSENT_NO);
			service.requestImmediateFix();
			ServiceManager.getInstance().getCommunicationService()
					.queueTask(new SubmitEventRequest("OOH consent task", new Date(),
							GpsService.GpsEventId.OOH_START_REQUEST_EVENT_ID.getEventId(),
							false));
			service.scheduleProviders();
			service.setMode(GpsService.GpsEventId.OOH_START_REQUEST_EVENT_ID.getEventId());
			break;

		case 32:
			AnalyticsUtil.logEvent("tracking.consent.yes");
			service.setConsentState(GpsService.ConsentState.CONSENT_YES);
			ServiceManager.getInstance().getCommunicationService()
					.queueTask(new SubmitEventRequest("OOH consent task", new Date(),
							GpsService.GpsEventId.HOO_END_REQUEST_EVENT_ID.getEventId(),
							true));
			break;

		case 33:
			AnalyticsUtil.logEvent("tracking.consent.no");
			service.setConsentState(GpsService.ConsentState.CONSENT_NO);
			service.requestImmediateFix();
			ServiceManager.getInstance().getCommunicationService()
					.queueTask(new SubmitEventRequest("OOH consent task", new Date(),
							GpsService.GpsEventId.HOO_END_REQUEST_EVENT_ID.getEventId(),
							false));
			service.scheduleProviders();
			service.setMode(GpsService.GpsEventId.HOO_END_REQUEST_EVENT_ID.getEventId());
			break;

		default:
			break;
		}

		// Runs for every id, including the default case, so the current dialog is dismissed and
		// notification 31 is cleared whatever the answer.
		DialogManager.getInstance().dialog.dismiss();
		DialogManager.getInstance().currentDialog = null;
		NotificationHelper.cancel(31);
	}

	/**
	 * titleKey is passed through the Localizer, but the button text "confirm.ok" goes to
	 * MessageDialog as written.
	 */
	private static void showInfoDialog(String titleKey, String message) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
				paramDialogInterface.dismiss();
			}
		};

		MessageDialog dialog = new MessageDialog(Localizer.getInstance()
				.getString(titleKey), message, "confirm.ok", listener);
		dialog.setQuiet(true);
		dialog.setBeepOnShow(true);

		DialogManager.getInstance().showDialog(dialog);
	}

	/**
	 * Action 28 opens the trip screen as a start, 29 only logs, and 30 logs and ends the open
	 * auto-detected trip; every case clears mileage notification 27.
	 */
	public static void handleMileageAction(int paramInt) {

		if (paramInt == 28) {
			showTripDialog(true);

		} else if (paramInt == 29) {
			AnalyticsUtil.logEvent("mileage.continue.trip");

		} else if (paramInt == 30) {
			AnalyticsUtil.logEvent("mileage.skip.trip");
			showEndTripDialog();
		}

		new NotificationHelper(NativeActivity.instance);
		NotificationHelper.cancel(27);
	}

	/**
	 * Runs the timecard action at pendingAction_array_index, so handleNotificationAction must have
	 * set the index first. A form-based action brings the timesheet or the app forward before the
	 * task is queued. The end-shift action, id 4, reached from action 18 can first raise a trip or
	 * jobs prompt instead of running. For example 18 with an open trip and the close-open-trip
	 * setting on shows notification 19. Tapping its action 21 with no running job timer maps back
	 * to index 4, and because the id is now 21 the action runs and 19 is cleared.
	 */
	public static void handleTimecardAction(int paramInt) {
		NativeActivity.instance.resetSessionTimer();

		TimecardAction selectedAction = TimecardActionManager.getInstance()
				.getAction(
						pendingAction_array_index);

		Log.d("XORA/BackgroundNotificationActionReceiver", "notificationId "
				+ paramInt + ": timecardAction " + selectedAction
				+ ": timecardAction.getFormId() :" + selectedAction.getFormId());

		TimecardAction localTimecardAction = TimecardActionManager
				.getInstance().getAction(pendingAction_array_index);

		int loginMode = AuthTask.getLoginMode();

		// A form id of 0 means no form is needed, so nothing has to be shown before the task runs.
		if (localTimecardAction.getFormId() != 0) {

			// popTo runs first and unwinds the stack when the controller is found, and then the
			// else branch only brings the app forward. A new TimesheetController is pushed only
			// when none was on the stack and timesheets are enabled or the login mode is 2.
			if (!DialogManager.getInstance().popTo(TimesheetController.class)
					&& (Application.getInstance().getUserSettings().isTimesheetEnabled()
							|| loginMode == 2)) {

				DialogManager.getInstance().push(new TimesheetController());

			} else {
				Intent localIntent = new Intent(context,
						NativeActivity.class);

				localIntent.setAction("NOTIFY_START_APP");

				localIntent.setFlags(268435456);

				localIntent.putExtra("INVOCATION_TYPE",
						"APP_START_TYPE_LOCAL_START");

				// String.valueOf of an int is never blank, so the id is always attached, as a
				// string like startActivityFromNotification adds it.
				if (!StringUtils.isBlank(String.valueOf(paramInt))) {
					localIntent.putExtra("NOTIFICATION_ID", String.valueOf(paramInt));
				}

				Log.d("XORA/BackgroundNotificationActionReceiver",
						"Starting the activity from Timesheet Notification Action Receiver ...");

				context.startActivity(localIntent);
			}

		}

		// The trip prompt is checked before the jobs prompt, so with both settings on and both a
		// trip and a job timer open, only the trip prompt is shown.
		if (paramInt == 18
				&& UserSettings.getBoolean("device.close.open.trip", false)
				&& localTimecardAction.getId() == 4
				&& TripState.isTripStarted()) {

			new NotificationHelper(context)
					.show(
							19,
							20,
							21,
							Localizer.getInstance().getString("trip.end.title"),
							Localizer.getInstance().getString(
									"timecards.endshift.trip.alert"),
							Localizer.getInstance().getString("confirm.yes"),
							Localizer.getInstance().getString("confirm.no"),
							new Date().getTime(), null);

		} else if (paramInt == 18
				&& UserSettings.getBoolean("device.close.open.jobs", false)
				&& localTimecardAction.getId() == 4
				&& Job.hasRunningTimer()) {

			new NotificationHelper(context)
					.show(
							22,
							23,
							24,
							Localizer.getInstance().getString(
									"job.close.title"), Localizer.getInstance()
									.getString("timecards.endshift.jobs.alert"),
							Localizer.getInstance().getString("confirm.yes"),
							Localizer.getInstance().getString("confirm.no"),
							new Date().getTime(), null);

		} else {

			// With a form but timesheets disabled and a login mode other than 2, no task is
			// queued; notifications 19 and 27 are still cleared.
			if (localTimecardAction.getFormId() == 0) {
				// Without a form the action runs in the background
				NativeActivity.instance.moveTaskToBack(true);

				// TaskCallback copies pendingAction_array_index when it is built, so a later
				// action cannot change which status is saved.
				TimecardActionTask tcat = new TimecardActionTask(
						localTimecardAction, new TaskCallback(localTimecardAction));

				ServiceManager.getInstance().getWakeProvider().enqueue(tcat);

			} else if (Application.getInstance().getUserSettings().isTimesheetEnabled()
					|| loginMode == 2) {

				TimecardActionTask tcat = new TimecardActionTask(
						localTimecardAction, new TaskCallback(localTimecardAction));

				ServiceManager.getInstance().getWakeProvider().enqueue(tcat);

			}
			NotificationHelper.cancel(19);

			NotificationHelper.cancel(27);
		}

		// Actions from the trip prompt clear 19 and actions from the jobs prompt clear 22; any
		// other id clears its own notification.
		if (paramInt == 20 || paramInt == 21) {

			new NotificationHelper(NativeActivity.instance);
			NotificationHelper.cancel(19);

		} else if (paramInt == 23 || paramInt == 24) {
			new NotificationHelper(NativeActivity.instance);
			NotificationHelper.cancel(22);

		} else {

			new NotificationHelper(NativeActivity.instance);
			NotificationHelper.cancel(paramInt);

		}

	}

	/**
	 * Brings NativeActivity forward like resumeAppFromAction but pushes no screen and also sets a
	 * soft-input mode on the window.
	 */
	private static void resumeAppForInput() {

		Intent localIntent1 = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");

		context.sendBroadcast(localIntent1);

		Intent localIntent2 = new Intent(context, NativeActivity.class);
		localIntent2.setFlags(268435456);

		context.startActivity(localIntent2);
		Window localWindow = NativeActivity.instance.getWindow();
		localWindow.addFlags(4194304);
		localWindow.addFlags(2097152);
		localWindow.setSoftInputMode(2);

	}

	/**
	 * Brings the app forward and asks whether to log out at end of shift; yes shuts the
	 * application down with the shift-end type and no just dismisses the dialog.
	 */
	private static void showLogoutDialog() {
		Intent localIntent1 = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");

		context.sendBroadcast(localIntent1);

		Intent localIntent2 = new Intent(context, NativeActivity.class);
		localIntent2.setFlags(268435456);

		context.startActivity(localIntent2);
		Window localWindow = NativeActivity.instance.getWindow();
		localWindow.addFlags(4194304);
		localWindow.addFlags(2097152);

		DialogInterface.OnClickListener success = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {

				Application.getInstance().shutdown(false,
						"APP_SHUT_DOWN_TYPE_SHIFT_END");

			}

		};

		DialogInterface.OnClickListener failure = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
				paramDialogInterface.dismiss();
			}

		};

		final MessageDialog sessionExpired = new MessageDialog("logout.title",
				Localizer
						.getInstance()
						.getString(
								"logout.endshift.message"),
				"confirm.yes", "confirm.no", success, failure);

		// The dialog is shown from a wake-provider task, not directly from this method.
		ServiceManager.getInstance().getWakeProvider()
				.enqueue(new Task("Logout Task") {
					@Override
					public void doWork() {
						DialogManager.getInstance().showDialog(sessionExpired);
					}

				});
	}

	@Override
	public void onReceive(final Context context, Intent intent) {

		Log.d("XORA/BackgroundNotificationActionReceiver",
				"====== Wake-up broadcast received for Notification Action");
		BackgroundNotificationActionReceiver.context = context;

		// The "action" extra holds the id that handleNotificationAction maps.
		final int notificationId = intent.getExtras().getInt("action");

		// A one-element array so the anonymous Runnable can read and clear the flag.
		final boolean[] flag = { false };

		Log.d("XORA/BackgroundNotificationActionReceiver",
				"check NativeActivity.CURRENT - if received NULL : "
						+ (NativeActivity.instance == null));

		// With no running activity, the app is launched here and the action is handled after the
		// delay below.
		if (NativeActivity.instance == null) {
			flag[0] = true;
			startActivityFromNotification(context,
					String.valueOf(notificationId));
		}

		// Gives a freshly started activity time to come up before handling the action
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// If the activity is still not up after the delay, the action is dropped.
				if (NativeActivity.instance != null) {
					// The shade-closing and window flags are applied only for a cold start begun
					// in this call.
					if (flag[0]) {
						flag[0] = false;
						Intent localIntent = new Intent(
								"android.intent.action.CLOSE_SYSTEM_DIALOGS");

						NativeActivity.instance.sendBroadcast(localIntent);

						Window localWindow = NativeActivity.instance
								.getWindow();
						localWindow.addFlags(4194304);
						localWindow.addFlags(2097152);
					}

					handleNotificationAction(notificationId);
				}
			}
		}, NativeActivity.instance == null ? 3000L : 0L);
	}

	/**
	 * Listener for a queued TimecardActionTask that saves the action's status, schedules the next
	 * notification and shows forms and dialogs on behalf of the task.
	 */
	protected static class TaskCallback implements TimecardActionTask.TimecardActionListener {
		TimecardAction timecardAction;
		private final int actionIndex = pendingAction_array_index;

		public TaskCallback(TimecardAction timecardAction) {
			this.timecardAction = timecardAction;
		}

		/**
		 * Saves the completion time under the captured index and schedules the notification for
		 * the action's id. It then refreshes the screens and, when the action is set to log out at
		 * end of shift, shows the logout prompt.
		 */
		@Override
		public void onComplete() {

			// Uses the pending index copied when this callback was created.
			TimecardActionManager.getInstance().saveStatus(
					actionIndex, new Date());

			new SettingsBase(NativeActivity.instance)
					.scheduleNotificationForStatus(timecardAction.getId());

			DialogManager.getInstance().refresh();

			final boolean logoutOnEndShift = TimecardActionManager.getInstance()
					.isLogoutOnEndShift(timecardAction);

			if (logoutOnEndShift) {
				showLogoutDialog();
			}
		}

		/**
		 * Only steps back one screen; the FormRecord argument is ignored.
		 */
		@Override
		public void setListener(FormRecord paramFormRecord) {
			DialogManager.getInstance().back();
		}

		@Override
		public void onExisting(FormRecord form, FormTask paramTimecardActionTask) {
			Log.d("XORA/BackgroundNotificationActionReceiver",
					"onFormRequired");

			DialogManager.getInstance().push(
					new FormController(form,
							timecardAction.getName(), null,
							paramTimecardActionTask, true, false));

			Intent localIntent1 = new Intent(
					"android.intent.action.CLOSE_SYSTEM_DIALOGS");

			context.sendBroadcast(localIntent1);

			context.getPackageName();

			Intent localIntent2 = new Intent(context,
					NativeActivity.class);

			localIntent2.setFlags(268435456);

			context.startActivity(localIntent2);

			Window localWindow = NativeActivity.instance
					.getWindow();

			localWindow.addFlags(4194304);
			localWindow.addFlags(2097152);
		}

		@Override
		public void onMessage(String message) {
			showInfoDialog("info.title", message);
		}

		/**
		 * Shows the same localized server-error message for every failure, with an error icon, and
		 * the user can cancel it.
		 */
		@Override
		public void onError() {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface,
						int paramInt) {

					paramDialogInterface.dismiss();
				}

			};

			MessageDialog dialog = new MessageDialog(
					"error.title", Localizer.getInstance()
							.getString(
									"error.serverError.message"),
					"confirm.ok", listener);

			dialog.setCancelable(true);
			dialog.useErrorIcon();

			DialogManager.getInstance().showDialog(dialog);
		}

	}

}
