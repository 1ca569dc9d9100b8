/*
 * Holds the device's activation record: serial and phone number, device id, timestamp and password
 * expiry date. The no-argument constructor loads these from UserSettings, using 0, 0L and "0" as
 * defaults. The other constructor takes them from an activation reply. save writes all five back
 * under the same keys.
 */
package com.brasatix.biz.auth;

import com.brasatix.device.util.UserSettings;

public class ActivationSettings {
    private String serialNumber;
    private String phoneNumber;
    private int deviceId;
    private long timeStamp;
    private String passwordExpiryDate;

    public ActivationSettings() {
	serialNumber = UserSettings
		.getString("activation.serialNumber");
	phoneNumber = UserSettings
		.getString("activation.phoneNumber");
	deviceId = UserSettings.getInt("activation.deviceid", 0);
	timeStamp = UserSettings.getLong("activation.timeStamp",
		0L);
	passwordExpiryDate = UserSettings.getStringOrDefault(
		"activation.passwordExpiryDate", "0");
    }

    public ActivationSettings(int deviceId, String phNo, String serialNo,
	    long timestamp, String passwordExpiryDate) {
	this.deviceId = deviceId;
	this.phoneNumber = phNo;
	this.serialNumber = serialNo;
	this.timeStamp = timestamp;
	this.passwordExpiryDate = passwordExpiryDate;
    }

    public void save() {
	UserSettings.setLong("activation.deviceid", deviceId);
	UserSettings.setString("activation.serialNumber",
		serialNumber);
	UserSettings
		.setLong("activation.timeStamp", timeStamp);
	UserSettings.setString("activation.phoneNumber",
		phoneNumber);
	UserSettings.setString("activation.passwordExpiryDate",
		passwordExpiryDate);
    }

    /**
     * Activation rests on the serial number alone: any non-null value counts, even an empty
     * string.
     */
    public boolean isActivated() {
	return serialNumber != null;
    }

    /**
     * Puts this activation record back into the settings, which a new worker's login clears: the
     * fields held here are written again, the settings cache is not read.
     */
    public void refresh() {
	save();
    }

    public int getDeviceId() {
	return deviceId;
    }

    public String getSerialNumber() {
	return serialNumber;
    }

    public String getPhoneNumber() {
	return phoneNumber;
    }
}
