/*
 * Listens for connectivity and Wi-Fi state broadcasts. When the device is online again after
 * failed communication passes, it clears the service's error count and asks for an immediate sync.
 */
package com.brasatix.device.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.FileLogger;
import com.brasatix.device.util.Logger2;

public class AndroidNetworkStateChangeReceiver extends BroadcastReceiver {

	private static final Logger2 logger = Logger2.getLogger("NetworkIO");

	@Override
	public void onReceive(Context context, Intent intent) {
		// Installs a file logger when no log provider is set, so the logging below has somewhere
		// to write.
		if(!Logger2.isProviderSet()) {
			Logger2.setProvider(new FileLogger());
		}
		if(intent == null || intent.getAction() == null) {
			logger.info("AndroidNetworkStateChangeReceiver", "Intent is Null or Intent received with null Action");
			return;
		}
		logger.info("AndroidNetworkStateChangeReceiver", "Got an Intent" + intent.getAction());
		try {
			if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				
				CommunicationService service = ServiceManager.getInstance().getCommunicationService();
				
				// A sync is forced only when the service exists, reports a network and has a
				// non-zero error count; with no recorded errors the regular schedule is left
				// alone.
				if(service == null || !service.isNetworkAvailable() || service.getRetryCount() <= 0) {
					return;
				}
				logger.info("AndroidNetworkStateChangeReceiver", "Device came back to network.. Forcing Sync..");
				// Device came back to network... Force a sync.
				service.resetErrorCount();
				// Because the error count was just reset, getWaitTime uses the schedule rather
				// than backoff, and this call moves that schedule to now and wakes the worker.
				service.requestSyncNow();
				
			} else {
				logger.info("AndroidNetworkStateChangeReceiver", "Unknown Action : " + intent.getAction());
			}
		} catch (Exception e) {
			logger.error("AndroidNetworkStateChangeReceiver", "Error while parsing the network state change intent.", e);
		}
	}
}
