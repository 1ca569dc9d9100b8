package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GoogleApiClient. Here the APIs run on the device's own services (the
 * fused location stand-in on Android's LocationManager), so connect() succeeds at once and calls the
 * connection callbacks on the calling thread.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<Api> apis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks cb) {
			callbacks.add(cb);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
			failedListeners.add(l);
			return this;
		}

		/**
		 * Builds even with no API added, where Play services' build() throws
		 * IllegalArgumentException asking for addApi().
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context context;
	private final List<Api> apis;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private boolean connected;

	private GoogleApiClient(Builder b) {
		context = b.context;
		apis = new ArrayList<Api>(b.apis);
		callbacks = new ArrayList<ConnectionCallbacks>(b.callbacks);
		failedListeners = new ArrayList<OnConnectionFailedListener>(b.failedListeners);
	}

	public Context getContext() {
		return context;
	}

	public boolean hasApi(Api api) {
		return apis.contains(api);
	}

	public void connect() {
		if (connected) {
			return;
		}
		if (context == null) {
			for (OnConnectionFailedListener l : failedListeners) {
				l.onConnectionFailed(new ConnectionResult(ConnectionResult.INTERNAL_ERROR, "no context"));
			}
			return;
		}
		connected = true;
		for (ConnectionCallbacks cb : callbacks) {
			cb.onConnected(null);
		}
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
