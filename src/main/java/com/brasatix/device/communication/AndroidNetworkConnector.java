/*
 * Creates AndroidHttpConnection instances for the communication layer and reports connectivity
 * from Android's ConnectivityManager.
 */
package com.brasatix.device.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brasatix.device.BackgroundService;
import com.brasatix.device.NativeActivity;

import java.io.IOException;

public class AndroidNetworkConnector implements ConnectionFactory {

	@Override
	public NetworkConnection openConnection(String address) throws IOException {
		AndroidHttpConnection con = new AndroidHttpConnection();
		con.openConnection(address);
		return con;
	}

	/**
	 * Accepts and ignores the wait time, so connections get no timeout from this factory.
	 */
	@Override
	public void setTimeout(long waitTime) {
	}

	@Override
	public boolean isNetworkAvailable() {
		// Uses the activity as context when it exists, otherwise the background service's
		// application context. No active network, or one that is neither connected nor connecting,
		// counts as unavailable.
		ConnectivityManager conMgr = (ConnectivityManager) ((com.brasatix.device.NativeActivity.instance != null) ? NativeActivity.instance : BackgroundService.appContext).getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if (i == null)
			return false;
		if (!i.isConnectedOrConnecting())
			return false;
		return true;
	}

}
