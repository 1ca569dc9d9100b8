package com.brasatix.device.gps;

import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

/**
 * The abstract provider for GPS location fixes.
 */
public abstract class GpsProvider implements SyncTask.SyncCallback, GpsService.FixListener
{
    protected static final Logger2 LOG = Logger2.getLogger("GPSInfo");

    protected boolean stopped = false;

    protected boolean globalSamplingActive;

    protected GpsFix lastFix;

    protected static boolean datetimeRectifyDefault;

    protected boolean supportsOnDemand()
    {
        return false;
    }

    /**
     * This method is responsible for actually acquiring the fix immediately.
     * 
     * @param waitTime
     *            the duration to wait for the location or until cancelled
     * @param numPoints
     *            the number of sample points
     * @return the acquired fix
     */
    public abstract GpsFix acquireFix(long waitTime, int numPoints);

    /**
     * Start the provider
     */
    public void start()
    {
        ServiceManager.getInstance().getGpsService().addListener(this);
        ServiceManager.getInstance().getCommunicationService().addSyncCallback(this);
    }

    /**
     * Stop the provider
     */
    public void stop()
    {
        stopped = true;
        ServiceManager.getInstance().getGpsService().removeListener(this);
        ServiceManager.getInstance().getCommunicationService().removeSyncCallback(this);

        if (globalSamplingActive)
        {
            globalSamplingActive = false;
            stopGlobalSampling();
        }
    }

    /**
     * @param minInterval
     *            the mimimum time between fix acquisitions assuming sufficient changes in location
     * @param minDistance
     *            the minimum distance to fire off a fix
     */
    public abstract void applyFixInterval(long minInterval, int minDistance);

    /**
     * @return true if the current position support GPS, otherwise false
     */
    public abstract boolean isSupportedMode();

    /**
     * @return true if the provide needs to support local sampling
     */
    public abstract boolean supportsSampling();

    /**
     * Indicates if force collection is to be done.
     * 
     * @param forceCollection
     *            indicates if forced collection is to be done on this device;
     */
    public abstract void setForcedCollection(boolean forceCollection);

    public abstract void collect(int trackingType, boolean clear);

    /**
     * Asks the user for tracking consent for the given event (ConsentGpsProvider).
     */
    public abstract void onConsentChanged(int eventId, boolean granted);

    /**
     * Closes the consent prompt once the answer is known.
     */
    public abstract void dismissConsentDialog(boolean consentGranted);

    /**
     * A disabled provider stops its global sampling; enabling it lets the next sync decide again.
     */
    public void setEnabled(boolean enabled)
    {
        stopped = !enabled;
        if (!enabled && globalSamplingActive)
        {
            globalSamplingActive = false;
            stopGlobalSampling();
        }
    }

    /**
     * Start the GpsProvider sampling globally
     */
    public abstract void startGlobalSampling();

    /**
     * Stop the GpsProvider sampling globally. But the gps-on-demand should be still be available
     */
    public abstract void stopGlobalSampling();

    /**
     * Returns the name of the service
     */
    public String getName()
    {
        return "GpsProvider";
    }

    /**
     * Reads "key.variant" when a variant is set. The variant defaults to "default", so the bare
     * key is used only when the variant is set blank.
     */
    public static int getIntSetting(String key, int defVal)
    {
        String variant = UserSettings.getStringOrDefault("device.gps.settings.set", "default");
        if (!StringUtils.isBlank(variant))
        {
            return DeviceProperties.getInstance().getInt(key + "." + variant, defVal);
        }
        else
        {
            return DeviceProperties.getInstance().getInt(key, defVal);
        }
    }

    public static long getLongSetting(String key, long defVal)
    {
        String variant = UserSettings.getStringOrDefault("device.gps.settings.set", "default");
        if (!StringUtils.isBlank(variant))
        {
            return DeviceProperties.getInstance().getLong(key + "." + variant, defVal);
        }
        else
        {
            return DeviceProperties.getInstance().getLong(key, defVal);
        }
    }

    public static boolean isLocalSamplingNeeded()
    {
        // Mode 1 always samples. Mode 0 samples when the collection interval is shorter than the
        // on-demand burst and no active device ID is set. Example: 2 s * 5 points = 10, so an
        // interval of 120 does not sample.
        return (UserSettings.getInt("device.gps.mode", 0) == 1) // explicitly enabled
                || ((UserSettings.getInt("device.gps.mode", 0) == 0)
                        && ((UserSettings.getInt("gps.collection.interval", 120) < (getIntSetting(
                                "gps.localsample.frequency", 2) * getIntSetting(
                                "gps.localsample.max.points", 5)))) && (StringUtils.isBlank(ServiceManager
                                .getInstance().getCommunicationService().getActiveDeviceId())));
    }

    public static boolean isGlobalSamplingMode()
    {
        return (UserSettings.getInt("device.gps.mode", 0) == 0);
    }

    @Override
    public synchronized void onSyncComplete(SyncTask.SyncStatus status)
    {
        LOG.debug("GPS_PROVIDER", "onChange called....");
        if (this.supportsSampling())
        {
            LOG.debug("GPS_PROVIDER", "Device Supports the sampling...");
            // check the current setting...
            // start the sampling or stops it accordingly
            if (isLocalSamplingNeeded() && !globalSamplingActive)
            {
                LOG.debug("GPS_PROVIDER", "GlobalSampling is enabled but not running. Starting the Global Sampling...");
                // start the sampling if its needed but not yet started
                globalSamplingActive = true;
                startGlobalSampling();
            }
            else if (!isLocalSamplingNeeded() && globalSamplingActive)
            {
                LOG.debug("GPS_PROVIDER", "GlobalSampling is not enabled but running. Stoping the Global Sampling...");
                // stop the sampling is its not needed but running..
                globalSamplingActive = false;
                stopGlobalSampling();
            }
        }
        else
        {
            LOG.debug("GPS_PROVIDER", "Sampling is not supported. Stopping the global sampling...");
            // disable and stop the sampling..
            if (globalSamplingActive)
            {
                globalSamplingActive = false;
                stopGlobalSampling();
            }
        }
    }

    public abstract boolean isFusedApiDisabled();

    protected boolean isDatetimeRectified()
    {
        return DeviceProperties.getInstance().getBoolean("rectify.location.datetime.flag",
                datetimeRectifyDefault);
    }

    @Override
    public void onFixResult(int status, String desc, boolean timeout)
    {
        // Status 1 ends sampling even when this object shows global sampling as not active.
        if (status == 1)
        {
            // stop the local sampling on-demand
            globalSamplingActive = false;
            stopGlobalSampling();
        }
    }
}
