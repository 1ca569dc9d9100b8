/*
 * Single-method callback handed a GpsFix through onSyncComplete.
 */
package com.brasatix.device.gps;

public interface GpsFixCallback
{
    public void onSyncComplete(GpsFix fix);
}
