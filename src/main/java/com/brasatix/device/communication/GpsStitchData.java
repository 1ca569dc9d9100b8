/*
 * Persistent record of the GPS data for a queued communication event: a ready-to-send flag, the
 * event's fix, the last valid fix, an approximate fix and the event execution time.
 * CommunicationQueue saves it along with its task and wakes the GPS stitch service while it is not
 * ready to send.
 */
package com.brasatix.device.communication;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

import java.util.Date;

public class GpsStitchData extends PersistentObject {

	private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();
	static public final ObjectType SCHEMA;

	static {
		fieldDefinitions.put(Integer.toString(0), new Column[] {
				new Column("ID", (byte) 1, 1),
				new Column("READY_TO_SEND", (byte) 6),
				new Column("EVENT_GPS", (byte) 11),
				new Column("LAST_VALID_GPS", (byte) 11),
				new Column("APPROX_GPS", (byte) 11),
				new Column("EVENT_EXECUTION_TIME", (byte) 5)
		});
		SCHEMA = new ObjectType("GpsStitchData", fieldDefinitions, GpsStitchData.class);
	}

	public GpsStitchData() {
		super(SCHEMA);
	}
	
	public GpsStitchData(boolean readyToSend, Date eventExecutionTime) {
		super(SCHEMA);
		// The ID is the creation time in milliseconds.
		setLong("ID", System.currentTimeMillis());
		setBoolean("READY_TO_SEND", readyToSend);
		// This constructor leaves the three GPS fix columns unset.
		setValue("EVENT_EXECUTION_TIME", (Object) eventExecutionTime);
	}
	
	public long getId() {
		return getLong("ID");
	}
	
	/**
	 * Deletes the stored record with the given ID, which need not be this object's own.
	 */
	public void deleteById(long id) {
		ServiceManager.getInstance().getPersistenceService().deleteObject(SCHEMA, new Long(id));
	}

	public void setEventGps(GpsFix eventGpsFix) {
		setValue("EVENT_GPS", eventGpsFix);
	}

	public void setReadyToSend(boolean readyToSend) {
		setBoolean("READY_TO_SEND", readyToSend);
	}

	public void setLastValidGps(GpsFix lastValidGps) {
		setValue("LAST_VALID_GPS", lastValidGps);
	}

	public boolean isReadyToSend() {
		return getBoolean("READY_TO_SEND");
	}

	public GpsFix getEventGps() {
		return (GpsFix) getValue("EVENT_GPS");
	}

	public void setApproxGps(GpsFix approxGps) {
		setValue("APPROX_GPS", approxGps);
	}

	public GpsFix getLastValidGps() {
		return (GpsFix) getValue("LAST_VALID_GPS");
	}

	public GpsFix getApproxGps() {
		return (GpsFix) getValue("APPROX_GPS");
	}

	public long getEventExecutionTime() {
		return getLong("EVENT_EXECUTION_TIME");
	}
}
