/*
 * Handles a wake-up alarm broadcast by waking the GPS service from ServiceManager when one exists
 * and is running, calling wakeUp directly without starting a wakeful service.
 */
package com.brasatix.device.system.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GpsAlarmReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("FIELDAPP/GpsAlarmReceiver", "Wake-up alarm broadcast received for GPS service");
		ThreadedService gpsService = ServiceManager.getInstance().getGpsService();
		if (gpsService != null && gpsService.isRunning()) {
			Log.d("FIELDAPP/GpsAlarmReceiver", "Waking up GPS service");
			gpsService.wakeUp();
		}
	}
}
