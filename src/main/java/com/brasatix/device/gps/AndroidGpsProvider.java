/*
 * Obtains location fixes from one named Android LocationManager provider and turns them into
 * GpsFix records. Two modes share the FixLocationListener logic. In one, acquireFix blocks on this
 * object's monitor while a short-lived listener on its own HandlerThread collects samples. In the
 * other, global sampling keeps a long-running listener whose every location updates lastFix.
 * Listener callbacks end a blocked acquireFix through notifyWaiters, and a GPS status listener and
 * a settings observer keep the satellite count and the provider's enabled state current.
 */
package com.brasatix.device.gps;

import android.content.Context;
import android.database.ContentObserver;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.DeviceEventTask;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.BatteryEvent;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class AndroidGpsProvider extends ConsentGpsProvider
{
    protected String providerName;

    protected LocationManager locationManager;

    private GpsStatusListener gpsStatusListener;

    private SettingsObserver settingsObserver;

    /**
     * Cached enabled state: seeded from LocationManager in the constructor, then changed only by
     * the settings observer. acquireFix refuses to sample while it is false.
     */
    private boolean providerEnabled;

    /**
     * Holds the most recently created listener, either the one-shot one from acquireFix or the
     * global one, so startGlobalSampling and stopGlobalSampling can remove its updates.
     */
    protected FixLocationListener locationListener;

    /**
     * Looper thread for global sampling only; acquireFix starts and quits its own local thread.
     */
    protected HandlerThread handlerThread = null;

    /**
     * Satellites used in the last reported GPS status. It stays -1 until the first satellite
     * status event and is the fallback for SATELLITE_COUNT in buildFix.
     */
    private int satelliteCount = -1;

    public AndroidGpsProvider(String providerName, Context ctx)
    {
        this.providerName = providerName;
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        providerEnabled = locationManager.isProviderEnabled(providerName);
    }

    /**
     * Synchronized on the outer provider, the same monitor acquireFix waits on, so calls from
     * listener looper threads and from stop can wake it.
     */
    private synchronized void notifyWaiters()
    {
        notifyAll();
    }

    /**
     * Collects locations for one sampling session. A fresh instance is created per acquireFix call
     * and per global sampling start, so sampleCount, the kept location and any stored error start
     * over each session.
     */
    private class FixLocationListener implements LocationListener
    {
        private int sampleCount = 0;

        private GpsException providerError;

        private Location lastLocation;

        /**
         * A stored provider error wins over any kept location, and with neither it throws code 3.
         * Otherwise it converts the kept location through buildFix.
         */
        public GpsFix getFix()
        {
            if (providerError != null)
            {
                throw providerError;
            }

            if (lastLocation == null)
            {
                throw new GpsException("Location not available", 3);
            }

            return buildFix(lastLocation);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            uiLogger.debug("AndroidGpsProvider", provider + " provider disabled");
            // Records an error only while nothing has been collected yet, and rechecks the manager
            // so the callback alone does not end a session. An existing location or error is left
            // as is.
            if (lastLocation == null && providerError == null && !locationManager.isProviderEnabled(provider))
            {
                uiLogger
                        .info("AndroidGpsProvider", provider + " provider disabled, stopping");
                providerError = new GpsException(provider + " provider disabled",
                        1);
                // Wakes a blocked acquireFix early; its getFix then throws this code 1 error.
                notifyWaiters();
            }
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            uiLogger.debug("AndroidGpsProvider", provider + " provider enabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            uiLogger.debug("AndroidGpsProvider", provider + " status changed to " + status);
            // An error stored here is cleared only when a later location updates lastFix;
            // until then every getFix on this listener throws.
            if (status == LocationProvider.OUT_OF_SERVICE)
            {
                providerError = new GpsException("Provider out of service",
                        3);
                notifyWaiters();
            }
        }

        @Override
        public void onLocationChanged(Location location)
        {
            if (location == null)
            {
                uiLogger.error("AndroidGpsProvider", "Location on change is null?");
                return;
            }

            // A longitude of exactly zero is dropped and does not count as a sample.
            if (location.getLongitude() == 0)
            {
                uiLogger.debug("AndroidGpsProvider", "Discarding inaccurate location on change: "
                        + location);
            }
            else if (!location.hasAccuracy()
                    && DeviceProperties.getInstance().getInt("gps.default.accuracy", -1) == -1)
            {

                // Locations without accuracy are dropped unless gps.default.accuracy is configured
                // to something other than -1.
                uiLogger.debug("AndroidGpsProvider", "Discarding location without accuracy on change: "
                        + location);
            }
            else
            {

                // inc the collected counter.
                sampleCount++;

                // log for debugging
                uiLogger.debug("AndroidGpsProvider", "Received location #" + sampleCount + ": "
                        + location);
                Logger2.logSampleReceived(location.getTime(), location.getLongitude() != 0,
                        location.getAccuracy(), sampleCount);

                // is global sampling on or off..
                if (!globalSamplingActive && GpsProvider.isGlobalSamplingMode())
                {
                    // On-demand path: no global sampling runs and device.gps.mode is 0. Only a
                    // better location replaces the kept one, and the waiter is woken once accuracy
                    // or sample count is good enough.
                    uiLogger
                            .debug("AndroidGpsProvider", "Global Sampling is off and OnDemand Sampling is enabled...");
                    // update the last fix with the locations
                    if ((lastLocation == null)
                            || (location.hasAccuracy() && !lastLocation.hasAccuracy())
                            || ((location.hasAccuracy() || !lastLocation.hasAccuracy()) && location.getAccuracy() <= lastLocation.getAccuracy()))
                    {
                        // Replacement rule: take the first location, or one with accuracy over one
                        // without, or an equal or smaller accuracy unless only the kept one has
                        // accuracy. Example: kept 30 m, new 20 m replaces it, while a new 40 m is
                        // ignored.
                        uiLogger.debug("AndroidGpsProvider", "Location changed to " + location);
                        lastLocation = location;
                    }

                    // are accuracy is good? if good enough stop the sampling
                    if ((lastLocation != null)
                            && (lastLocation.getAccuracy() <= getLongSetting("gps.localsample.acceptable.accuracy",
                                    50L)))
                    {
                        // The threshold is gps.localsample.acceptable.accuracy with the
                        // settings-set suffix, default 50; a kept 35 m location wakes the waiter.
                        uiLogger.debug("AndroidGpsProvider", "GPS accuracy is less than or equals to the Acceptable accuracy. Stop Blocking..");
                        notifyWaiters();
                    }

                    // sampleCount counts every accepted location, not just replacements, so by
                    // default the 20th wakes the waiter even if accuracy never gets good enough.
                    if (sampleCount >= getIntSetting("gps.localsample.max.points", 20))
                    {
                        uiLogger.debug("AndroidGpsProvider", "Max number of sample points collected.. Stop Blocking..");
                        notifyWaiters();
                    }
                }
                else
                {
                    // Just update the fix and return..
                    lastLocation = location;
                    // A location in hand clears any provider error stored earlier. This runs on
                    // the looper thread, not in the caller.
                    providerError = null;
                    // getFix cannot throw here because lastLocation was just set and providerError
                    // cleared. This outer lastFix is what acquireFix returns while global sampling
                    // runs.
                    lastFix = getFix();

                    if (!globalSamplingActive)
                    {
                        // wake acquireFix..
                        uiLogger.debug("AndroidGpsProvider", "GlobalSampling is off. One-Shot fix. Stop Blocking...");
                        // In this branch a false globalSamplingActive means device.gps.mode is not
                        // 0, so the first usable location ends the one-shot wait.
                        notifyWaiters();
                    }
                }
            }
        }
    }

    /**
     * On each satellite status event it overwrites satelliteCount with the number of satellites
     * marked as used in the fix.
     */
    private class GpsStatusListener implements GpsStatus.Listener
    {
        @Override
        public synchronized void onGpsStatusChanged(int event)
        {
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
            {
                int count = 0;
                for (GpsSatellite satellite : locationManager.getGpsStatus(null).getSatellites())
                {
                    if (satellite.usedInFix())
                    {
                        count++;
                    }
                }
                satelliteCount = count;
            }
        }
    }

    /**
     * Settings observer class to monitor changes in the current provide state
     *
     */
    private class SettingsObserver extends ContentObserver
    {
        public SettingsObserver(Handler handler)
        {
            super(handler);
        }

        /**
         * Treats the provider as enabled when the allowed-providers secure setting contains
         * providerName; a blank setting means disabled. Only a change from the cached state
         * updates providerEnabled. When the fused API is off, that change also submits a GPS_ON or
         * GPS_OFF event stamped with the current time.
         */
        private void checkProviderState()
        {
            String str = Settings.Secure.getString(NativeActivity.instance.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            // With a blank provider name nothing is checked and providerEnabled keeps its value.
            if (!StringUtils.isBlank(providerName))
            {
                boolean newState = false;
                if (!StringUtils.isBlank(str) && str.contains(providerName))
                {
                    newState = true;
                }

                uiLogger.debug("AndroidGpsProvider", "GPS state Change Old State : " + providerEnabled + "  New State : " + newState + "  STR : " + str);

                if (newState != providerEnabled)
                {
                    // update locally
                    providerEnabled = newState;

                    if (isFusedApiDisabled())
                    {
                        // publish the event on auto provider state change
                        Date time;
                        int eventType;
                        if (providerEnabled)
                        {
                            eventType = BatteryEvent.GPS_ON;
                            time = new Date();
                        }
                        else
                        {
                            eventType = BatteryEvent.GPS_OFF;
                            time = new Date();
                        }
                        DeviceEventTask.submit(eventType, time);
                    }
                }
            }
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            checkProviderState();
        }

        /**
         * Both onChange overloads are overridden so the check runs whichever one the platform
         * invokes.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            checkProviderState();
        }
    }

    /**
     * Build the Fix from the received location from the LocationListener
     */
    protected GpsFix buildFix(Location location)
    {
        // Every fix built here has status code 0, which together with a non-zero latitude is what
        // GpsFix.isValid requires.
        GpsFix fix = new GpsFix();
        fix.setInt("STATUS_CODE", 0);
        fix.setDouble("DIRECTION", location.getBearing());
        // Android returns meter/second as the speed unit
        fix.setDouble("SPEED", location.getSpeed() * 3.6);
        // convert to km/h

        long timestamp = location.getTime();
        uiLogger.info("AndroidGpsProvider", "GPS Time : " + timestamp);

        // rectify logic...
        if (isDatetimeRectified())
        {
            // When rectification is on, a GPS time that differs from the device clock by more than
            // 3,300,000 and less than 3,900,000 ms, in either direction, is replaced by device
            // time. A difference of 3,600,000 ms is replaced; one of 120,000 ms is kept.
            long current = System.currentTimeMillis();
            long diff = Math.abs(current - timestamp);

            if ((diff > 3300000L) && (diff < 3900000L))
            {
                uiLogger.info("AndroidGpsProvider", "GPS Tracking: GPS time is not correct, using device time : GPS Time : "
                        + timestamp + ", Device Time : " + current);
                timestamp = current;
            }
        }

        fix.setValue("TIME_STAMP", new Date(timestamp));

        fix.setDouble("HORIZONTAL_ACCURACY", location.getAccuracy());
        fix.setDouble("LATITUDE", location.getLatitude());
        fix.setDouble("LONGITUDE", location.getLongitude());
        fix.setDouble("ALTITUDE", location.getAltitude());
        // A positive satellites extra on the location takes precedence; otherwise the status
        // listener's count, possibly -1, is stored.
        if (location.getExtras() != null && location.getExtras().getInt("satellites") > 0)
        {
            fix.setInt("SATELLITE_COUNT", location.getExtras().getInt("satellites"));
        }
        else
        {
            fix.setInt("SATELLITE_COUNT", satelliteCount);
        }
        fix.setBoolean("IS_CELL_SITE_FIX", false);
        fix.setInt("GPS_MODE", 0);
        return fix;
    }

    @Override
    protected boolean supportsOnDemand()
    {
        return true;
    }

    @Override
    public void start()
    {
        uiLogger.debug("AndroidGpsProvider", "Starting GPS provider");
        super.start();
        // The status listener is registered through a Runnable posted to the wake provider. stop
        // skips removal while the field is still null.
        ServiceManager.getInstance().getWakeProvider().post(new Runnable()
        {
            @Override
            public void run()
            {
                gpsStatusListener = new GpsStatusListener();
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        });

        // observe change
        settingsObserver = new SettingsObserver(null);
        // The observer has no handler and also watches descendant URIs of the allowed-providers
        // setting.
        NativeActivity.instance.getContentResolver()
                .registerContentObserver(
                        Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                        true, settingsObserver);
    }

    @Override
    public void stop()
    {
        uiLogger.debug("AndroidGpsProvider", "Stopping GPS provider");
        super.stop();
        // Wakes a blocked acquireFix so it does not wait out its full timeout during shutdown.
        notifyWaiters();
        if (locationManager != null && gpsStatusListener != null)
        {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }

        if (settingsObserver != null)
        {
            NativeActivity.instance.getContentResolver().unregisterContentObserver(settingsObserver);
        }
    }

    /**
     * Returns false only when in-vehicle pairing is on, pairing status is true and a paired
     * license plate is set; any one of them missing keeps the mode supported.
     */
    @Override
    public boolean isSupportedMode()
    {
        // inVehicle pairing status
        return !UserSettings.getBoolean("device.invehiclepairing", false)
                || !UserSettings.getBoolean("emrm.pairingStatus", false)
                || StringUtils.isBlank(UserSettings
                        .getString("emrm.pairedLicensePlateNumber"));
    }

    @Override
    public GpsFix acquireFix(long timeout, int samplePoints)
    {
        uiLogger.info("AndroidGpsProvider", "acquireFix using gps location called");

        // Returns null while the fused API is in use, which is the default because use.fused.api
        // defaults to true.
        if (!isFusedApiDisabled())
        {
            uiLogger.info("AndroidGpsProvider", "Fused API is enabled for this device");
            return null;
        }

        if (!providerEnabled)
        {
            uiLogger.debug("AndroidGpsProvider", "Location Provider : " + providerName + " Is not enabled. Returning...");
            throw new GpsException("Location not available", 1);
        }

        // While global sampling runs, no session starts and the lastFix kept by the global
        // listener is returned, possibly null.
        if (!globalSamplingActive)
        {
            FixLocationListener localListener = new FixLocationListener();
            // Stored in the shared field as well, so a startGlobalSampling during the wait removes
            // this listener's updates.
            locationListener = localListener;
            uiLogger.info("AndroidGpsProvider", "Acquiring a fix using " + providerName);
            final HandlerThread localHandlerThread = new HandlerThread("Android GPS Handler - Local");
            localHandlerThread.start();

            // The interval is gps.localsample.frequency seconds, default 2, so 2000 ms between
            // updates, with minimum distance 0.
            locationManager.requestLocationUpdates(providerName, 
                    getIntSetting("gps.localsample.frequency", 2) * 1000, 
                    0, 
                    localListener, 
                    localHandlerThread.getLooper());
            uiLogger.info("AndroidGpsProvider", "waiting time in millis : " + timeout);
            // Waits until a listener or stop calls notifyWaiters, or the timeout passes. A timeout
            // of 0 or less skips waiting, so getFix then throws unless a location has already
            // arrived.
            synchronized (this)
            {
                if (timeout > 0)
                {
                    try
                    {
                        wait(timeout);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only printed; the method still reads whatever the
                        // listener holds.
                        e.printStackTrace();
                    }
                }
            }
            // Updates stop and the local looper quits before the result is read; getFix may throw
            // a GpsException with code 1 or 3.
            locationManager.removeUpdates(localListener);
            localHandlerThread.getLooper().quit();
            // done blocking
            lastFix = localListener.getFix();
            uiLogger.info("AndroidGpsProvider", "Acquired a fix " + lastFix);
        }
        return lastFix;
    }

    @Override
    public boolean supportsSampling()
    {
        return true;
    }

    @Override
    public void startGlobalSampling()
    {
        // wake any blocked acquireFix
        notifyWaiters();

        // remove the currently running loops...
        if (locationListener != null)
        {
            // locationListener may be the one-shot listener of an acquireFix in progress; removing
            // it here ends that session's updates.
            locationManager.removeUpdates(locationListener);
        }

        if (handlerThread != null && handlerThread.getLooper() != null)
        {
            handlerThread.getLooper().quit();
        }

        // instantiate
        locationListener = new FixLocationListener();
        handlerThread = new HandlerThread("Android GPS Handler");
        handlerThread.start();

        // The global interval is device.gps.sampling.frequency seconds, default 60, so 60000 ms.
        locationManager.requestLocationUpdates(providerName, 
                UserSettings.getInt("device.gps.sampling.frequency", 60) * 1000,
                0, 
                locationListener, 
                handlerThread.getLooper());

        uiLogger.info("AndroidGpsProvider", "Started the GlobalSampling...");
    }

    @Override
    public void stopGlobalSampling()
    {
        // Leaves locationListener and handlerThread set; a later startGlobalSampling removes and
        // quits them before replacing them.
        if (locationListener != null)
        {
            locationManager.removeUpdates(locationListener);
        }

        if (handlerThread != null && handlerThread.getLooper() != null)
        {
            handlerThread.getLooper().quit();
        }
    }

    @Override
    public String getName()
    {
        return "AndroidGpsProvider";
    }

    @Override
    public boolean isFusedApiDisabled()
    {
        // The fused API counts as disabled only when use.fused.api is explicitly false.
        return !DeviceProperties.getInstance().getBoolean("use.fused.api", true);
    }
}
