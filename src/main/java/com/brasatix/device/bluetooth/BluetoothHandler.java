/*
 * Listens for adapter state broadcasts and aborts the given BluetoothAdapterWrapper when the
 * adapter is turning off or is off. The constructor registers with BackgroundService.appContext
 * when that is set; otherwise register must be called later. registeredWith records the context
 * used, so repeated register or unregister calls do nothing, and unregister uses the same context.
 */
package com.brasatix.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brasatix.device.BackgroundService;
import com.brasatix.device.util.Logger2;

/**
 * Watches the Bluetooth adapter: when Bluetooth is switched off, the open link (the card reader's
 * BluetoothAdapterWrapper) is aborted so a pending read ends instead of waiting forever.
 */
public class BluetoothHandler extends BroadcastReceiver {
	private static final Logger2 log = Logger2.getLogger("Peripheral");

	private final BluetoothAdapterWrapper connection;
	private Context registeredWith;

	public BluetoothHandler(BluetoothAdapterWrapper connection) {
		this.connection = connection;
		Context context = BackgroundService.appContext;
		if (context != null) {
			register(context);
		}
	}

	public BluetoothAdapterWrapper getConnection() {
		return connection;
	}

	public synchronized void register(Context context) {
		if (registeredWith == null) {
			context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			registeredWith = context;
		}
	}

	public synchronized void unregister() {
		if (registeredWith != null) {
			registeredWith.unregisterReceiver(this);
			registeredWith = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives ERROR, which matches neither state, so such a broadcast is
		// ignored.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
			log.info("Bluetooth", "Bluetooth switched off, closing the link");
			// abort closes the socket, which ends a read blocked in another thread.
			connection.abort();
		}
	}
}
