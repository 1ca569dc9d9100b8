/*
 * Supplies GPS fixes from the Google Play services fused location API, either as a blocking
 * one-shot request or as continuous global sampling. acquireFix builds its own client and
 * listener, connects, and blocks on the provider's monitor. The wait ends on timeout or when
 * wakeWaiters is called by a listener's onLocationChanged, by stop or by startGlobalSampling; the
 * best kept Location is then converted with toFix. Global sampling keeps one shared client,
 * listener and handler thread in fields and replaces them on each start. start and stop add and
 * remove a GPS status listener and a settings observer that tracks whether GPS is allowed and
 * reports each change as a device event.
 */
package com.brasatix.device.gps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.DeviceEventTask;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.BatteryEvent;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class FusedLocationProvider extends ConsentGpsProvider {

	private Context context;
	/**
	 * Snapshot of whether the GPS provider is enabled, taken at construction and updated by
	 * SettingsObserver; acquireFix throws while it is false.
	 */
	private boolean gpsEnabled;
	private boolean fusedAvailable;
	private SettingsObserver settingsObserver;
	private GpsStatusListener gpsListener;
	protected LocationManager locationManager;
	protected HandlerThread handlerThread = null;
	/**
	 * Shared listener and client for global sampling; acquireFix uses its own local pair and
	 * leaves these untouched.
	 */
	private FusedListener listener;
	private GoogleApiClient apiClient;
	/**
	 * Written by whichever FusedListener connects last.
	 */
	private LocationRequest locationRequest;

	/**
	 * Starts at -1 and becomes 0 once a satellite status event arrives.
	 */
	private int gpsFixState = -1;
	
	public FusedLocationProvider(final Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		fusedAvailable = isPlayServicesAvailable();
	}
	
	public static boolean isPlayServicesAvailable() {
		boolean playServicesAvailable = false;
		try {
			// Only checks that the Play services package is installed; NameNotFoundException means
			// it is not, and false is returned. Needs NativeActivity.instance to be set.
			NativeActivity.instance.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
			playServicesAvailable = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			uiLogger.error("AndroidFusedProvider", "NameNotFoundException  : " + e.getMessage());
			playServicesAvailable = false;
		}
		return playServicesAvailable;
	}

	/**
	 * Locks the provider instance itself, the same monitor acquireFix waits on, so inner listeners
	 * calling this end that wait.
	 */
	private synchronized void wakeWaiters() {
		notifyAll();
	}

	@Override
	public GpsFix acquireFix(long waitMillis, int accuracy) {
		uiLogger.debug("AndroidFusedProvider",  "acquireFix using fused location called");
		// isFusedApiDisabled is true only when use.fused.api (default true) is set and Play
		// services is installed, so null is returned when the fused API cannot be used.
		if (!isFusedApiDisabled()) {
			uiLogger.debug("AndroidFusedProvider",  "Fused API is disabled for this device");
			return null;
		}
		if (!gpsEnabled) {
			uiLogger.info("AndroidFusedProvider", "Location Provider : fused provider  Is not enabled. Returning...");
			throw new GpsException("Location not available", 1);
		}
		
		FusedListener listener = new FusedListener();
		uiLogger.debug("AndroidFusedProvider",  "Acquiring a fix using fused location");
		HandlerThread thread = new HandlerThread("Android GPS Handler - Local");
		thread.start();

		GoogleApiClient apiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(listener)
				.addOnConnectionFailedListener(listener)
				.build();
		// The client is stored on the listener before connect so that onConnected can request
		// updates through it.
		listener.client = apiClient;
		if(!apiClient.isConnected()){
			apiClient.connect();			
		}

		uiLogger.debug("AndroidFusedProvider",  "waiting time in millis : " + waitMillis);

		// Blocks for at most waitMillis, and a wakeWaiters call ends it early. With zero or less
		// there is no wait, so only a location delivered before this point can give a fix. An
		// interrupt just ends the wait.
		synchronized (this) {
			if (waitMillis > 0) {
				try {
					wait(waitMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Updates are removed only if the connection completed; disconnect and the looper quit run
		// either way, so the local client and thread are released after each call.
		if(apiClient.isConnected()){
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,listener);
		}
		apiClient.disconnect();
		thread.getLooper().quit();
		// getFix throws GpsException with code 3 when no acceptable location arrived, so the
		// exception propagates and lastFix keeps its previous value.
		lastFix = listener.getFix();
		uiLogger.debug("AndroidFusedProvider",  "Acquired a fix fused" + lastFix);
		return lastFix;
	}	

	/***
	 * convert Location to GpsFix
	 */
	protected GpsFix toFix(final Location location) {
		GpsFix fix = new GpsFix();
		fix.setInt("STATUS_CODE", 0);
		fix.setDouble("DIRECTION", location.getBearing());
		// Location speed is in metres per second, and multiplying by 3.6 gives km/h, so 10 m/s
		// becomes 36.
		fix.setDouble("SPEED", location.getSpeed() * 3.6);
		long newTime = location.getTime();
		uiLogger.debug("AndroidFusedProvider",  "GPS Time : " + newTime);
		if(isDatetimeRectified()){
			long currTime = System.currentTimeMillis();
			long delDiff = Math.abs(currTime - newTime);
			// a GPS time that is about one hour off is replaced by the device time
			if(delDiff > 55*60*1000 && delDiff < 65*60*1000){
				uiLogger.debug("AndroidFusedProvider",  "GPS Tracking: GPS time is not correct, using device time : GPS Time : " + newTime + ", Device Time : "+ currTime);
				newTime = currTime;
			}
		}
		
		fix.setValue("TIME_STAMP", new Date(newTime));
		fix.setDouble("HORIZONTAL_ACCURACY", location.getAccuracy());
		fix.setDouble("LATITUDE", location.getLatitude());
		fix.setDouble("LONGITUDE", location.getLongitude());
		fix.setDouble("ALTITUDE", location.getAltitude());
		
		// Bundle.getInt returns 0 for a missing key, so an absent or non-positive count is stored
		// as 0.
		if(location.getExtras() != null && location.getExtras().getInt("satellites") > 0){
			fix.setInt("SATELLITE_COUNT",location.getExtras().getInt("satellites"));
		}else{
			fix.setInt("SATELLITE_COUNT",0);
		}
		
		fix.setBoolean("IS_CELL_SITE_FIX", false);
		fix.setInt("GPS_MODE", 0);
		return fix;
	}

	@Override
	public void start() {
		uiLogger.info("AndroidFusedProvider", "Starting Fused provider");
		super.start();
		// The status listener is registered from a task posted to the wake provider, not on the
		// caller's thread; the manager is looked up again if it is null.
		ServiceManager.getInstance().getWakeProvider().post(new Runnable() {

			@Override
			public void run() {
				if( locationManager == null ){
					locationManager = (LocationManager) NativeActivity.instance.getSystemService(Context.LOCATION_SERVICE);
				}
				gpsListener = new GpsStatusListener();
				locationManager.addGpsStatusListener(gpsListener);
			}
		});

		// With a null handler, onChange is not posted to any particular Looper.
		settingsObserver = new SettingsObserver(null);
		
		NativeActivity.instance.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), 
				true, settingsObserver);
	}

	@Override
	public void stop() {
		uiLogger.info("AndroidFusedProvider", "Stopping Fused provider");
		super.stop();
		// Releases any blocked acquireFix before teardown, so it returns with whatever its
		// listener holds.
		wakeWaiters();
		// Only the global sampling client is disconnected here; a one-shot client is disconnected
		// by acquireFix itself.
		if(apiClient !=null && apiClient.isConnected()){
			apiClient.disconnect();			
		}
		if(locationManager!=null && gpsListener!=null){
			locationManager.removeGpsStatusListener(gpsListener);
		}
		if(settingsObserver != null) {
			NativeActivity.instance.getContentResolver().unregisterContentObserver(settingsObserver);
		}
	}
	
	

	@Override
	public boolean isSupportedMode() {
		boolean isSupported = true;
		
		// The mode is unsupported only when in-vehicle pairing is on, the pairing status is true
		// and a non-blank plate number is stored; if any one is missing, it stays supported.
		if(UserSettings.getBoolean("device.invehiclepairing", false)
				&& UserSettings.getBoolean("emrm.pairingStatus", false) && !StringUtils.isBlank(UserSettings.getString("emrm.pairedLicensePlateNumber")) ){
			isSupported =false;
		}
		return isSupported;
	}
	
	
	@Override
	public boolean supportsSampling() {
		return true;
	}

	@Override
	public void startGlobalSampling() {
		uiLogger.debug("AndroidFusedProvider", "Started the GlobalSampling...");
		// Wakes any one-shot caller first, before the shared listener and client are
		// replaced below.
		wakeWaiters();
		// Updates from the previous session are removed and its looper quit, so the old listener
		// stops delivering before the fields are overwritten.
		if(listener!=null && apiClient !=null && apiClient.isConnected()){
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,listener);
		}
		if (handlerThread != null && handlerThread.getLooper() != null) {
			handlerThread.getLooper().quit();
		}

		handlerThread = new HandlerThread("Android Fused Handler");
		handlerThread.start();
		listener = new FusedListener();
		apiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(listener)
				.addOnConnectionFailedListener(listener)
				.build();
		listener.client = apiClient;
		if(!apiClient.isConnected()){
			apiClient.connect();			
		}		
	}

	@Override
	public void stopGlobalSampling() {
		// Leaves the client connected; stop is what disconnects it.
		if(listener!=null && apiClient !=null && apiClient.isConnected()){
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,listener);
		}
		if (handlerThread != null && handlerThread.getLooper() != null) {
			handlerThread.getLooper().quit();
		}
	}
	
	private class GpsStatusListener implements GpsStatus.Listener {
		@Override
		public synchronized void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				gpsFixState = 0;
				break;
			}

		}
	}


	/* FusedLocation start */
	private class FusedListener implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	LocationListener {

		private Location lastLocation;
		private int locationCount = 0;
		private GoogleApiClient client;


		@Override
		public void onLocationChanged(Location location) {
			uiLogger.debug("AndroidFusedProvider", "onLocationChanged fused..");
			if (location == null) {
				uiLogger.error("AndroidFusedProvider", "Location on change is null?");
				return;
			}

			// A longitude of exactly 0.0 is treated as no position and is dropped without being
			// counted.
			if( location.getLongitude() == 0.0 ) {
				uiLogger.info("AndroidFusedProvider", "Discarding inaccurate location on change: " + location);
			}else if(!location.hasAccuracy() && DeviceProperties.getInstance().getInt("gps.default.accuracy", -1) == -1) {
				uiLogger.info("AndroidFusedProvider", "Discarding location without accuracy on change: " + location);
			} else {
				locationCount++;
				uiLogger.info("AndroidFusedProvider", "Received location #" + locationCount + ": " + location);
				// log the received sample
				Logger2.logSampleReceived(location.getTime(), location.getLongitude() != 0.0, location.getAccuracy(), locationCount);
				// On-demand branch: global sampling mode is configured but no global session is
				// running, so this listener serves a blocking acquireFix and keeps the best
				// sample.
				if(!globalSamplingActive && GpsProvider.isGlobalSamplingMode()) {
					uiLogger.info("AndroidFusedProvider", "Global Sampling is off and OnDemand Sampling is enabled...");
					// A sample with accuracy always beats one without, and a sample without
					// accuracy never replaces one with it; otherwise the smaller or equal
					// getAccuracy wins, so 20 replaces a kept 30.
					if (lastLocation == null || (location.hasAccuracy() && !lastLocation.hasAccuracy()) ||
							((location.hasAccuracy() || !lastLocation.hasAccuracy()) && location.getAccuracy() <= lastLocation.getAccuracy())) {
						uiLogger.info("AndroidFusedProvider", "Location changed to " + location);
						lastLocation = location;					
					}
					// Reaching the acceptable accuracy (default 50 metres) wakes the waiter, but
					// collection goes on until the count limit below.
					long _acceptableAccuracy = GpsProvider.getLongSetting("gps.localsample.acceptable.accuracy", 50);
					if(lastLocation != null && lastLocation.getAccuracy() <= _acceptableAccuracy){
						uiLogger.info("AndroidFusedProvider", "GPS accuracy is less than or equals to the Acceptable accuracy. Stop Blocking..");
						wakeWaiters();
					}
					int MaxNumSampleGPS = GpsProvider.getIntSetting("gps.localsample.max.points", 20);
					// Below the max point count (default 20) the method returns. From the 20th
					// accepted sample on, it falls through and wakes waiters on every sample.
					if(locationCount < MaxNumSampleGPS){
						return ;
					}else{
						uiLogger.info("AndroidFusedProvider", "Max number of sample points collected.. Stop Blocking..");
					}
				}else {
					// Each accepted sample replaces the kept one and refreshes lastFix. During
					// global sampling nothing is woken; for a one-shot fix, the first accepted
					// sample ends the wait.
					lastLocation = location;
					lastFix = getFix();
					if(globalSamplingActive){
						return ;
					}else{
						uiLogger.info("AndroidFusedProvider", "GlobalSampling is off. One-Shot fix. Stop Blocking...");
					}
				}
				wakeWaiters();
			}
		}


		@Override
		public void onConnectionSuspended(int cause) {
			uiLogger.debug("AndroidFusedProvider", "onConnectionSuspended");
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			uiLogger.debug("AndroidFusedProvider", "onConnectionFailed");
		}


		@Override
		public void onConnected(Bundle connectionHint) {
			uiLogger.debug("AndroidFusedProvider", "onConnected");
			// Each connection builds a high-accuracy request for updates every second and delivers
			// them to this listener.
			locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(1000L);
			locationRequest.setFastestInterval(1000L);
			LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, this);
		}

		public GpsFix getFix() {
			// Code 3 means no location was kept; acquireFix lets the exception propagate.
			if (lastLocation == null) {
				throw new GpsException("Location not available", 3);
			}
			return toFix(lastLocation);
		}

	}
	/* location change event listener end */


	@Override
	public String getName() {
		return "AndroidFusedProvider";
	}
	
	@Override
	public boolean isFusedApiDisabled() {
		// True when the fused API is enabled by property (default true) and Play services is
		// installed.
		return (DeviceProperties.getInstance().getBoolean("use.fused.api", true) && isPlayServicesAvailable());
	}

	private class SettingsObserver extends ContentObserver {

		public SettingsObserver(Handler handler) {
			super(handler);
		}
		
		private void onProviderSettingChanged() {
			// LOCATION_PROVIDERS_ALLOWED holds a comma-separated list of providers; a blank or
			// null value counts as GPS not allowed.
			String allowed = Settings.Secure.getString(NativeActivity.instance.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (StringUtils.isBlank(LocationManager.GPS_PROVIDER)) {
				return;
			}
			boolean gpsAllowedNow = false;
			if (!StringUtils.isBlank(allowed)) {
				gpsAllowedNow = allowed.contains(LocationManager.GPS_PROVIDER);
			}
			uiLogger.info("AndroidFusedProvider", "GPS state Change Old State : " + gpsEnabled + "  New State : " + gpsAllowedNow + "  STR : " + allowed);
			// gpsEnabled changes only on a real transition, and the enabled or disabled event is
			// submitted only when the fused API is usable.
			if (gpsAllowedNow != gpsEnabled) {
				gpsEnabled = gpsAllowedNow;
				if (isFusedApiDisabled()) {
					DeviceEventTask.submit((gpsEnabled ? BatteryEvent.GPS_ENABLED : BatteryEvent.GPS_DISABLED), new Date());
				}
			}
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			onProviderSettingChanged();
		}

		/**
		 * Both onChange overloads lead to the same re-read of the setting, whichever one the
		 * platform calls.
		 */
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			onProviderSettingChanged();
		}
	}
}
