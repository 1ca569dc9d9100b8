/*
 * Mutable holder for one push notification: protocol, app name, device id, payload, notification
 * id and header. Each string field starts empty rather than null, so toString prints "null" only
 * when a setter was given null. App name and device id have setters but no getters, so they can be
 * read back only through toString.
 */
package com.brasatix.device.notification;

public class Notification2 {

	/**
	 * Starts at 1 until setProtocol changes it.
	 */
	int protocol = 1;
	String appName = "";
	String deviceId = "";
	String payload = "";
	String notificationId = "";
	/** Message type: gps, sync, start, unpair, or blank for a vehicle-list refresh. */
	String header = "";

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPayload() {
		return payload;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
	
	public void setNotificationId(String notificationId) {
		this.notificationId =  notificationId;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
	
	@Override
	public String toString() {
		return "Notification_Protocol: " + protocol +
				" ,Device_ID: " + deviceId +
				" ,App_NAME: " + appName + 
				" ,Payload: " + payload +
				" ,Notification_ID: " + notificationId +
				" ,Header: " + header;
	}
}
