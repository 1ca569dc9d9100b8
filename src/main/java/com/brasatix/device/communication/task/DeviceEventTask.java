/*
 * Reports a numbered device event to the server, with a GPS fix when one is available. New tasks
 * are only made through submit, which queues one when every check in canSubmit passes; a task
 * restored from a DispatchMessage gets its event id, time and GPS record back through readState.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.gps.GpsUploadTask;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DeviceEventTask extends PersistableCommTask {

	private int eventId;

	private DeviceEventTask(int id, java.util.Date timestamp) {
		super("Submitting Device Event", "MDM2041", "MDM2042", timestamp); //$NON-NLS-1$
		eventId = id;
		// A GPS stitch record is attached only when GPS consent is given; otherwise state
		// stays null and no GPS is sent.
		if (ServiceManager.getInstance().getGpsService().isConsentOk())
			state = new GpsStitchData(false, timestamp);
	}

	public DeviceEventTask(DispatchMessage message) {
		super("Submitting Device Event", "MDM2041", "MDM2042", message);
	}

	/**
	 * Queues nothing when canSubmit refuses, so a caller gets no signal that the event was
	 * dropped.
	 */
	public static void submit(int id, java.util.Date timestamp) {
		if (canSubmit()) {
			ServiceManager.getInstance().getCommunicationService().queueTask(new DeviceEventTask(id, timestamp));
		}
	}

	/**
	 * Refuses when the device is not activated or has no work id, when shouldShowEula is false,
	 * when a shift can't start and off.duty.gps is off, or when outside operating hours and the
	 * last processed time is at least active.duration hours old; with the default 12 that is
	 * 43,200,000 ms. Any exception also gives false.
	 */
	private static boolean canSubmit() {
		try {
			if (Application.getInstance().getEngine().isActivated() == false || Application.getInstance().getUserSettings().getWorkId() == 0) {
				return false;
			}

			if (Application.getInstance().shouldShowEula() == false) {
				return false;
			}

			if (!TimecardActionManager.getInstance().canStartShift() && !UserSettings.getBoolean("off.duty.gps", true))
				return false;

			if (!TimecardActionManager.getInstance().isWithinOperatingHoursNow() && (System.currentTimeMillis() - ServiceManager.getInstance().getCommunicationService().getLastProcessedTime()) >= UserSettings.getInt("active.duration", 12) * 3600000L)
				return false;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	protected void readState(DataInputStream in, int desc) throws IOException {
		// Reads in the order writeState wrote: event id, compact timestamp, then the GPS record
		// id, where -1 means no record and none is loaded.
		eventId = in.readInt();
		timestamp = DateUtils2.parseCompact(in.readUTF());
		long gpsId = in.readLong();
		if (gpsId != -1) {
			state = (GpsStitchData) ServiceManager.getInstance().getPersistenceService().loadObject(GpsStitchData.SCHEMA, new Long(gpsId), desc);
		}
	}

	@Override
	protected void writeState(DataOutputStream out) throws IOException {
		out.writeInt(eventId);
		out.writeUTF(DateUtils2.toCompactString(timestamp));
		// -1 marks a task without a GPS record, matching the check in readState.
		long gpsId = -1;
		if (state != null) {
			gpsId = ((GpsStitchData) state).getId();
		}
		out.writeLong(gpsId);
	}

	@Override
	public void parseResponse(InputStream in) throws IOException {
		readResponse(in);
		super.parseResponse(in);
	}

	@Override
	protected void writeRequest(OutputStream outStream) throws IOException {
		XmlTagNode request = buildBaseRequest();
		XmlTagNode eventTag = new XmlTagNode("DE"); //$NON-NLS-1$
		eventTag.addAttribute("EID", eventId);
		eventTag.addAttribute("DTM", DateUtils2.toCompactString(timestamp));
		// The GPS child is added only when a stitch record exists and it holds event GPS data.
		if (state != null && ((GpsStitchData) state).getEventGps() != null) {
			eventTag.addChild((GpsUploadTask.toMessage(((GpsStitchData) state).getEventGps())));
		}
		request.addChild(eventTag);
		// Device information is appended unless the device.upload.additional.info setting is
		// turned off; it defaults to on.
		if (UserSettings.getBoolean("device.upload.additional.info", true))
			request.addChild(buildDeviceInfoRequest());
		request.write(outStream);
	}

	@Override
	public boolean requiresPersistence() {
		return false;
	}

}
