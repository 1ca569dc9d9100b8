/*
 * Handles a wake-up alarm broadcast by waking the communication service held by ServiceManager, if
 * it exists and is running; wakeUp notifies the service thread only when it is idle.
 */
package com.brasatix.device.system.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CommunicationAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("FIELDAPP/CommunicationAlarmReceiver",
				"Wake-up alarm broadcast received for communication service");
		ThreadedService communicationService = ServiceManager
				.getInstance().getCommunicationService();
		if (communicationService != null && communicationService.isRunning()) {
			Log.d("FIELDAPP/CommunicationAlarmReceiver",
					"Waking up communication service");
			communicationService.wakeUp();
		}
	}
}
