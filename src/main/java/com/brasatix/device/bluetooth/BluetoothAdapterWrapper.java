/*
 * Implements Connection over an RFCOMM socket to a bonded Bluetooth device. connect picks the
 * device, opens the socket and caches its streams. write, flush, available and read go through
 * input() and output(), which throw ConnectionException when the link is down. close and abort
 * clear the fields before closing the socket, so another thread can end a blocked read and every
 * later call sees the link as closed.
 */
package com.brasatix.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.brasatix.device.io.Connection;
import com.brasatix.device.io.ConnectionException;
import com.brasatix.device.util.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * A Connection over Android's Bluetooth API: a serial-port (SPP, RFCOMM) link to the paired card
 * reader, i.e. the bonded device whose name contains "Printek", or the only bonded device.
 */
public class BluetoothAdapterWrapper implements Connection {
	/**
	 * The service record UUID handed to createRfcommSocketToServiceRecord.
	 */
	public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final Logger2 log = Logger2.getLogger("Peripheral");

	// Not synchronized here: users lock on this object around a whole exchange (PrintekCardReader),
	// and abort() must be able to close the socket from another thread to end a blocked read.
	private volatile BluetoothSocket socket;
	private volatile InputStream in;
	private volatile OutputStream out;

	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Returns the first bonded device whose lower-cased name contains the reader name. Failing
	 * that, it returns the sole bonded device when exactly one is bonded, else null. Example: two
	 * bonded devices with no matching name give null.
	 */
	BluetoothDevice findReader(BluetoothAdapter adapter) {
		Set<BluetoothDevice> bonded = adapter.getBondedDevices();
		if (bonded == null || bonded.isEmpty()) {
			return null;
		}
		for (BluetoothDevice d : bonded) {
			String name = d.getName();
			if (name != null && name.toLowerCase().contains("printek")) {
				return d;
			}
		}
		return bonded.size() == 1 ? bonded.iterator().next() : null;
	}

	@Override
	public void connect() throws ConnectionException {
		if (isConnected()) {
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			throw new ConnectionException("Bluetooth is off or missing");
		}
		BluetoothDevice device;
		try {
			device = findReader(adapter);
		} catch (SecurityException e) {
			throw new ConnectionException("No Bluetooth permission", e);
		}
		if (device == null) {
			throw new ConnectionException("No paired card reader");
		}
		try {
			// Discovery is cancelled before connecting because a running scan slows an RFCOMM
			// connect.
			adapter.cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			in = socket.getInputStream();
			out = socket.getOutputStream();
			log.info("Bluetooth", "Connected to " + device.getAddress());
		} catch (IOException | SecurityException e) {
			// abort clears whatever was already set, so a socket that was created but not
			// connected is closed and isConnected stays false.
			abort();
			throw new ConnectionException("Could not connect to " + device.getAddress(), e);
		}
	}

	@Override
	public boolean isConnected() {
		BluetoothSocket s = socket;
		// in is checked too, because socket is assigned before connect() completes and the streams
		// only later, so a half-open link reads as not connected.
		return s != null && s.isConnected() && in != null;
	}

	private InputStream input() throws ConnectionException {
		InputStream i = in;
		if (i == null || !isConnected()) {
			throw new ConnectionException("Not connected");
		}
		return i;
	}

	private OutputStream output() throws ConnectionException {
		OutputStream o = out;
		if (o == null || !isConnected()) {
			throw new ConnectionException("Not connected");
		}
		return o;
	}

	@Override
	public void write(byte[] data) throws IOException {
		output().write(data);
	}

	@Override
	public void flush() throws IOException {
		output().flush();
	}

	@Override
	public int available() throws IOException {
		return input().available();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return input().read(buffer);
	}

	@Override
	public void close() throws IOException {
		BluetoothSocket s = socket;
		// The fields are cleared before the close, so concurrent callers get "Not connected"
		// rather than a closing socket.
		socket = null;
		in = null;
		out = null;
		if (s != null) {
			s.close();
		}
	}

	@Override
	public void abort() {
		try {
			close();
		} catch (IOException e) {
			log.debug("Bluetooth", "Error while aborting: " + e);
		}
	}
}
