package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' fused location API, on Android's own LocationManager: a request
 * registers the listener with the GPS provider (high accuracy, when enabled) or else the network or
 * passive provider, and every location that provider delivers goes to the listener.
 */
public class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> active = new HashMap<LocationListener, android.location.LocationListener>();

	/**
	 * Does not check that the client is connected, which Play services requires.
	 */
	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		removeLocationUpdates(client, listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		// Uses the fastest interval as the provider's minimum time and ignores getInterval(),
		// where Play services aims at the interval and only allows the fastest.
		lm.requestLocationUpdates(pickProvider(lm, request), request.getFastestInterval(), 0f, forward, looper);
		active.put(listener, forward);
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forward = active.remove(listener);
		if (forward != null) {
			LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(forward);
		}
	}

	private static String pickProvider(LocationManager lm, LocationRequest request) {
		if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		if (request.getPriority() != LocationRequest.PRIORITY_NO_POWER && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		return LocationManager.PASSIVE_PROVIDER;
	}
}
