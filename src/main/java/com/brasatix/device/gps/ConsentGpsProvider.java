/*
 * Asks the user for location-tracking consent and records the answer on GpsService instead of
 * producing fixes; the fix, sampling and mode overrides return fixed values or do nothing.
 * GpsService reaches it through collect or onConsentChanged, which may move the consent state to
 * requested and then shows a consent dialog, also posting notification 31 when the Application is
 * not started. The Yes and No handlers set the consent state, cancel notification 31 and queue a
 * SubmitEventRequest carrying the answer. No also schedules an alarm for the next shift start
 * through applyFixInterval, and dismissConsentDialog closes the same notification and dialog from
 * outside.
 */
package com.brasatix.device.gps;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.notification.HOOactionReceiver;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;

import java.util.Date;

public class ConsentGpsProvider extends GpsProvider {
	public static final Logger2 uiLogger = Logger2.getLogger("UIInfo");

	/**
	 * Title and notification button ids depend on the event: the HOO end request gets its own
	 * title key and ids 32 and 33, every other event ids 34 and 35. When declinable is false the
	 * No button only dismisses the dialog.
	 */
	private void showConsentDialog(final int eventId, final boolean declinable, final GpsService service) {
		String TITLE_KEY;
		int BUTTON_YES_ID, BUTTON_NO_ID;

		if (eventId == GpsService.GpsEventId.HOO_END_REQUEST_EVENT_ID.getEventId()) {
			TITLE_KEY = "location.track.consent.hoo.to.ooh.alert.title";
			BUTTON_YES_ID = 32;
			BUTTON_NO_ID = 33;
		} else {
			TITLE_KEY = "location.track.consent.alert.title";
			BUTTON_YES_ID = 34;
			BUTTON_NO_ID = 35;
		}

		// When the Application is not started, the consent is also posted as notification 31 with
		// the chosen title and button ids, and the method then goes on to queue the dialog as
		// well. Only a failure while posting ends it early, so no dialog is queued in that case.
		if (!Application.isStarted()) {
			try {
				NotificationHelper notification = new NotificationHelper(NativeActivity.instance);
				notification.show(
						31,
						BUTTON_YES_ID,
						BUTTON_NO_ID,
						Localizer.getInstance().getString(TITLE_KEY),
						Localizer.getInstance().getString("location.track.consent.alert.message"),
						Localizer.getInstance().getString("confirm.yes"),
						Localizer.getInstance().getString("confirm.no"),
						new Date().getTime(),
						null);
			} catch (Exception e) {
				uiLogger.error("NativeGpsProvider", "App killed, could not show consent notification: ", e);
				return;
			}
		}

		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// A false declinable leaves consent unchanged, so from this dialog only Yes can
				// change the state.
				if (declinable) {
					AnalyticsUtil.logEvent("tracking.consent.no");
					// CONSENT_NO is stored before the immediate fix request, the server task and
					// setMode, so the refusal is already recorded when they run.
					service.setConsentState(GpsService.ConsentState.CONSENT_NO);
					ServiceManager.getInstance().getGpsService().requestImmediateFix();

					// Now let's cancel the notification
					NotificationHelper.cancel(31);

					// let's submit the task to update the server side
					ServiceManager.getInstance().getCommunicationService().queueTask(new SubmitEventRequest("OOH consent task", new Date(), eventId, false));

					// Schedule the alarm for the next shift start
					applyFixInterval(TimecardActionManager.getInstance().getNextShiftStart().getTime(), 103);

					service.setMode(eventId);
				}
				dialog.dismiss();
			}
		};

		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Consent may already have been granted elsewhere; nothing more to do then.
				if (service.isConsentGranted()) {
					dialog.dismiss();
					return;
				}
				// The dialog is dismissed before CONSENT_YES is stored; the server is told through
				// a SubmitEventRequest whose last argument is true, where No sends false.
				AnalyticsUtil.logEvent("tracking.consent.yes");
				dialog.dismiss();
				service.setConsentState(GpsService.ConsentState.CONSENT_YES);

				// Let's cancel the notification if there is any
				NotificationHelper.cancel(31);

				// let's submit the task to update the server side
				ServiceManager.getInstance().getCommunicationService().queueTask(new SubmitEventRequest("OOH consent task", new Date(), eventId, true));
			}
		};


		// The title goes in as the raw key while the message is localized here; the button labels
		// are also passed as keys, No before Yes.
		MessageDialog dc = new MessageDialog(
				TITLE_KEY,
				Localizer.getInstance().getString("location.track.consent.alert.message"),
				"confirm.no",
				"confirm.yes",
				noListener,
				yesListener);

		dc.setQuiet(true);
		dc.setReplaceable(false);
		dc.setContext(new ContextThemeWrapper(NativeActivity.instance, android.R.style.Theme_Holo_Dialog));

		DialogManager.getInstance().showDialog(dc);

	}

	/**
	 * Never returns a fix; this provider serves the consent flow, and the next four overrides
	 * likewise report no support or do nothing.
	 */
	@Override
	public GpsFix acquireFix(long timeout, int resultCode) {
		return null;
	}

	@Override
	public boolean isSupportedMode() {
		return false;
	}

	@Override
	public boolean supportsSampling() {
		return false;
	}

	@Override
	public void startGlobalSampling() {
	}

	@Override
	public void stopGlobalSampling() {
	}

	/**
	 * GpsService.collectFromProvider asks for consent through this.
	 */
	@Override
	public void collect(int eventId, boolean granted) {
		// The granted flag becomes the declinable flag of showConsentDialog.
		onConsentChanged(eventId, granted);
	}

	/**
	 * Forced collection is run by GpsService.forceCollection; a provider keeps no state for it.
	 */
	@Override
	public void setForcedCollection(boolean forceCollection) {
	}

	@Override
	public void onConsentChanged(final int eventId, final boolean granted) {
		final GpsService service = ServiceManager.getInstance().getGpsService();
		// Only the move from not-requested to requested happens here, and only when granted is
		// true; any other state is left for the dialog handlers to change. The dialog is shown in
		// every case.
		if (ServiceManager.getInstance().getGpsService().consentState == GpsService.ConsentState.CONSENT_NOT_REQUESTED && granted) {
			service.setConsentState(GpsService.ConsentState.CONSENT_REQUESTED);
		}
		showConsentDialog(eventId, granted, service);
	}

	@Override
	public void dismissConsentDialog(boolean consentGranted) {
		// Notification 31 is cancelled whatever the flag; the DialogManager's dialog is closed and
		// its currentDialog cleared only when consent was granted and a dialog exists.
		NotificationHelper.cancel(31);
		AlertDialog dialog = DialogManager.getInstance().dialog;
		if (consentGranted && (dialog != null)) {
			dialog.dismiss();
            DialogManager.getInstance().currentDialog=null;
		}
	}

	@Override
	public boolean isFusedApiDisabled() {
		return false;
	}

	@Override
	public void applyFixInterval(long nextTime, int requestCode) {
		uiLogger.debug("NativeGpsProvider","Scheduling alarm at " + new java.util.Date(nextTime)+"  With request code : "+requestCode);
		Intent alarmIntent = new Intent(NativeActivity.instance, HOOactionReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("actionId", requestCode);
		alarmIntent.putExtras(bundle);
		// requestCode is both the PendingIntent request code and the actionId extra sent to
		// HOOactionReceiver; with FLAG_UPDATE_CURRENT a second call with the same code reuses the
		// existing intent, so the new alarm replaces the earlier one for that code, such as 103
		// from the No handler.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(NativeActivity.instance, requestCode, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) NativeActivity.instance.getSystemService(NativeActivity.ALARM_SERVICE);
		// On API 23 and later, unless DeviceUtils.isDebugFlag() is set, the alarm is an alarm
		// clock at nextTime; otherwise it is an RTC_WAKEUP alarm at the same wall-clock
		// millisecond time.
		if(!DeviceUtils.isDebugFlag() && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextTime, pendingIntent), pendingIntent);
		}else{
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
		}
	}
}
