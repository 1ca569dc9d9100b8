/*
 * Handles scheduled hours-of-operation alarms identified by the "actionId" extra, and acts only
 * when the application's startup phase is 2. Id 101 queues a shutdown of the app, id 102 starts a
 * HOO-end location request when tracking applies, and id 103 resets consent to not requested and
 * turns location providers back on.
 */
package com.brasatix.device.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.brasatix.biz.auth.ShutdownTask;
import com.brasatix.device.Application;
import com.brasatix.device.gps.GpsService;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;

import java.util.Date;

public class HOOactionReceiver extends WakefulBroadcastReceiver {
	private static final Logger2 logger = Logger2.getLogger("UIInfo");

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {

		int actionId = paramIntent.getExtras().getInt("actionId");

		if (Application.getInstance().getStartupPhase() == 2) {

			// Resets the last user action time to 0 for every alarm, before the id is checked,
			// including ids not listed here.
			ServiceManager.getInstance().getCommunicationService()
					.setLastUserActionTime(0L);

			if (actionId == 101) {
				logger.debug("HooActionReceiver",
						"Scheduled end of hoo alarm received at : "
								+ new Date());

				ServiceManager
						.getInstance()
						.getWakeProvider()
						.enqueue(new ShutdownTask(true, false, null,
								"APP_SHUT_DOWN_TYPE_HOO_END"));

				logger.debug("HooActionReceiver",
						"Application auto exited at end of HOO ");
				return;

			} else if (actionId == 102) {

				// The consent request runs only when tracking is active or consent was never
				// asked, and only when timesheets are enabled.
				if (ServiceManager.getInstance().getGpsService().isTrackingActive()
						|| ServiceManager.getInstance().getGpsService().consentState == GpsService.ConsentState.CONSENT_NOT_REQUESTED) {

					if (Application.getInstance().getUserSettings().isTimesheetEnabled()) {

						logger.debug(
								"HooActionReceiver",
								"Scheduled location tracking consent alert shown at : "
										+ new Date());

						ServiceManager.getInstance()
								.getGpsService()
								.collectFromProvider(
										GpsService.GpsEventId.HOO_END_REQUEST_EVENT_ID
												.getEventId(), true);

						ServiceManager.getInstance().getGpsService()
								.scheduleProviders();
					}
				}

			}
			
			else if (actionId == 103) {
				GpsService service = ServiceManager.getInstance().getGpsService();

				// Resetting consent to not requested lets a later 102 alarm request consent again.
				service.setConsentState(GpsService.ConsentState.CONSENT_NOT_REQUESTED);
				service.requestImmediateFix();
				service.setProviderEnabled(true);
			}

		}

	}

}
