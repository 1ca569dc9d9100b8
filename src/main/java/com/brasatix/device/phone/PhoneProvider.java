/*
 * Declares the device operations PhoneService delegates to, including calls, sounds, device
 * details and battery and signal state, with startListening and stopListening bracketing the
 * updates behind the state getters.
 */
package com.brasatix.device.phone;

public interface PhoneProvider {
    public String getPhoneNumber();

    public void vibrate2(int millis);

    public void playTone(int tone, int duration, int volume);

    public void call(String no);

    public String getDeviceName();

    public void dial(String no);

    public String getOsVersion();

    public void openBrowser(String url);

    public boolean isPushEnabled();

    public long getTotalMemory();

    public long getFreeMemory();

    public String getNetworkType();

    public int getSignalStrength();

    public boolean isCharging();

    public int getBatteryLevel();

    public void startListening();

    public void stopListening();
}
