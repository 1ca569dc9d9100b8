/*
 * Returns the stored push registration token as the label when it is not blank. Otherwise it
 * returns the engine's device id turned into a string.
 */
package com.brasatix.device.communication;

import com.brasatix.device.Application;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

/**
 * Supplies the device id the notification service reports (NotificationService.getDeviceId): the
 * push registration token once FCM has issued one, else the activated device id.
 */
public class CommunicationNotifier implements Labeled {

	public String getLabel() {
		String token = UserSettings.getString("device.gcm.registrationid");
		if (!StringUtils.isBlank(token)) {
			return token;
		}
		return String.valueOf(Application.getInstance().getEngine().getDeviceId());
	}
}
