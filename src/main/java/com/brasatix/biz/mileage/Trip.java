/*
 * Models a mileage trip as a persistent record whose fields live in named columns of tripType and
 * are read and written through the inherited getters and setters. The constructors that create a
 * new trip get a fresh CLIENT_ID from generateId, which advances a counter kept in UserSettings
 * and checks the persistence service for clashes. They then save a TripMetaData under that id, and
 * getLinkedRecordId later reads its server id back. Distance, cost and duration are not stored;
 * they are computed on demand from the odometer, time, category value and expense columns.
 */
package com.brasatix.biz.mileage;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.Application;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;

import java.security.SecureRandom;
import java.util.Date;

public class Trip extends PersistentObject {

	/**
	 * Values stored in the EVENT_SOURCE column; getValue gives the int that setEventSource and the
	 * event-source conditions use, 0 for manual and 1 for auto-detect.
	 */
	public static enum EventSource {
		EVENT_SOURCE_MANUAL(0), EVENT_SOURCE_AUTO_DETECT(1);

		private int value;

		EventSource(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Column lists keyed by the strings "0" to "3", where each list repeats the previous one and
	 * appends to it: key 1 adds COMMUTER_DISTANCE and VEHICLE_ID, key 2 adds EDIT_SOURCE and key 3
	 * adds EVENT_SOURCE.
	 */
	private static final EnumerableHashMap definitions = new EnumerableHashMap();

	static {
		// Key 3 holds the longest list, 23 columns ending with EVENT_SOURCE; keys 2, 1 and 0 hold
		// 22, 21 and 19 columns.
		definitions.put(Integer.toString(3), new Column[] {
				new Column("CLIENT_ID", (byte) 2, 1),
				new Column("START_TIME", (byte) 5),
				new Column("START_ODOMETER", (byte) 3),
				new Column("CATEGORY_ID", (byte) 2),
				new Column("CATEGORY_NAME", (byte) 7),
				new Column("CATEGORY_VALUE", (byte) 3),
				new Column("PURPOSE_ID", (byte) 2),
				new Column("PURPOSE_NAME", (byte) 7),
				new Column("TRIP_NOTES", (byte) 7),
				new Column("END_TIME", (byte) 5),
				new Column("END_ODOMETER", (byte) 3),
				new Column("EXTRA_EXPENSES", (byte) 3),
				new Column("JOB_ID", (byte) 2),
				new Column("JOB_NAME", (byte) 7),
				new Column("SHIFT_ID", (byte) 2),
				new Column("REPORT_ID", (byte) 2),
				new Column("START_TRIP_MEDIA_ID", (byte) 5),
				new Column("END_TRIP_MEDIA_ID", (byte) 5),
				new Column("GPS_MILES", (byte) 3),
				new Column("COMMUTER_DISTANCE", (byte) 3),
				new Column("VEHICLE_ID", (byte) 7),
				new Column("EDIT_SOURCE", (byte) 2),
				new Column("EVENT_SOURCE", (byte) 2) });
	}

	static {
		definitions.put(Integer.toString(2), new Column[] {
				new Column("CLIENT_ID", (byte) 2, 1),
				new Column("START_TIME", (byte) 5),
				new Column("START_ODOMETER", (byte) 3),
				new Column("CATEGORY_ID", (byte) 2),
				new Column("CATEGORY_NAME", (byte) 7),
				new Column("CATEGORY_VALUE", (byte) 3),
				new Column("PURPOSE_ID", (byte) 2),
				new Column("PURPOSE_NAME", (byte) 7),
				new Column("TRIP_NOTES", (byte) 7),
				new Column("END_TIME", (byte) 5),
				new Column("END_ODOMETER", (byte) 3),
				new Column("EXTRA_EXPENSES", (byte) 3),
				new Column("JOB_ID", (byte) 2),
				new Column("JOB_NAME", (byte) 7),
				new Column("SHIFT_ID", (byte) 2),
				new Column("REPORT_ID", (byte) 2),
				new Column("START_TRIP_MEDIA_ID", (byte) 5),
				new Column("END_TRIP_MEDIA_ID", (byte) 5),
				new Column("GPS_MILES", (byte) 3),
				new Column("COMMUTER_DISTANCE", (byte) 3),
				new Column("VEHICLE_ID", (byte) 7),
				new Column("EDIT_SOURCE", (byte) 2) });
	}

	static {
		definitions.put(Integer.toString(1), new Column[] {
				new Column("CLIENT_ID", (byte) 2, 1),
				new Column("START_TIME", (byte) 5),
				new Column("START_ODOMETER", (byte) 3),
				new Column("CATEGORY_ID", (byte) 2),
				new Column("CATEGORY_NAME", (byte) 7),
				new Column("CATEGORY_VALUE", (byte) 3),
				new Column("PURPOSE_ID", (byte) 2),
				new Column("PURPOSE_NAME", (byte) 7),
				new Column("TRIP_NOTES", (byte) 7),
				new Column("END_TIME", (byte) 5),
				new Column("END_ODOMETER", (byte) 3),
				new Column("EXTRA_EXPENSES", (byte) 3),
				new Column("JOB_ID", (byte) 2),
				new Column("JOB_NAME", (byte) 7),
				new Column("SHIFT_ID", (byte) 2),
				new Column("REPORT_ID", (byte) 2),
				new Column("START_TRIP_MEDIA_ID", (byte) 5),
				new Column("END_TRIP_MEDIA_ID", (byte) 5),
				new Column("GPS_MILES", (byte) 3),
				new Column("COMMUTER_DISTANCE", (byte) 3),
				new Column("VEHICLE_ID", (byte) 7) });
	}

	static {
		definitions.put(Integer.toString(0), new Column[] {
				new Column("CLIENT_ID", (byte) 2, 1),
				new Column("START_TIME", (byte) 5),
				new Column("START_ODOMETER", (byte) 3),
				new Column("CATEGORY_ID", (byte) 2),
				new Column("CATEGORY_NAME", (byte) 7),
				new Column("CATEGORY_VALUE", (byte) 3),
				new Column("PURPOSE_ID", (byte) 2),
				new Column("PURPOSE_NAME", (byte) 7),
				new Column("TRIP_NOTES", (byte) 7),
				new Column("END_TIME", (byte) 5),
				new Column("END_ODOMETER", (byte) 3),
				new Column("EXTRA_EXPENSES", (byte) 3),
				new Column("JOB_ID", (byte) 2),
				new Column("JOB_NAME", (byte) 7),
				new Column("SHIFT_ID", (byte) 2),
				new Column("REPORT_ID", (byte) 2),
				new Column("START_TRIP_MEDIA_ID", (byte) 5),
				new Column("END_TRIP_MEDIA_ID", (byte) 5),
				new Column("GPS_MILES", (byte) 3) });
	}

	public static final ObjectType tripType = new ObjectType("Trip", definitions, Trip.class) {

		// Maps an index to one of four option values by band: 0 through 14 give 0, 15 through 22
		// give 1, 23 gives 2 and anything higher gives 3. Negative indexes fall in the first band,
		// so -1 and 7 both give 0, while 20 gives 1.
		@Override
		public int getOptions(int index) {
			if (index <= 14) {
				return 0;
			}

			if (index > 14 && index <= 22) {
				return 1;
			}

			if (index > 22 && index <= 23) {
				return 2;
			}

			return 3;
		}

	};

	/**
	 * Shared conditions on END_TIME and EVENT_SOURCE; the two EVENT_SOURCE conditions compare
	 * against the same auto-detect value 1 and differ only in their second argument, 1 versus 2.
	 */
	public static final RecordCondition endTimeProperty = new RecordCondition("END_TIME", 3,
			new Integer(0));
	public static final RecordCondition eventSourceProperty = new RecordCondition("EVENT_SOURCE",
			1, EventSource.EVENT_SOURCE_AUTO_DETECT.getValue());

	public static final RecordCondition eventSourceSecondaryProperty = new RecordCondition("EVENT_SOURCE",
			2, EventSource.EVENT_SOURCE_AUTO_DETECT.getValue());

	public Trip() {
		super(tripType);
	}

	/**
	 * Wraps a known CLIENT_ID without generating an id or saving metadata. Ids and numeric columns
	 * get -1, category and purpose names get null, and notes and vehicle get the literal marker
	 * TEXT_NULL_TEXT_NULL. Start and end times stay unset, so getTripDistance returns -1 until an
	 * end time is set.
	 */
	public Trip(int id) {
		super(tripType);
		this.setInt("CLIENT_ID", id);
		this.setInt("CATEGORY_ID", -1);
		this.setDouble("END_ODOMETER", -1);
		this.setDouble("START_ODOMETER", -1);
		this.setValue("CATEGORY_NAME", null);
		this.setDouble("CATEGORY_VALUE", -1);
		this.setInt("PURPOSE_ID", -1);
		this.setValue("PURPOSE_NAME", null);
		this.setValue("TRIP_NOTES", "TEXT_NULL_TEXT_NULL");
		this.setValue("VEHICLE_ID", "TEXT_NULL_TEXT_NULL");
		this.setDouble("COMMUTER_DISTANCE", -1);
		this.setDouble("EXTRA_EXPENSES", -1);
	}

	/**
	 * Keeps the given clientId unless it is -1. In that case a new id is generated and a
	 * TripMetaData carrying recordID as its server id is saved, which getLinkedRecordId returns
	 * later; with any other clientId no metadata is written here.
	 */
	public Trip(int recordID, int clientId, Date startTime, double startOdometer, String tripNotes) {
		super(tripType);
		if (clientId == -1) {
			int lastId = UserSettings.getInt("last.created.trip.id", 0);
			clientId = this.generateId(lastId);
			TripMetaData metaData = new TripMetaData(clientId);
			metaData.setServerId(recordID);
			ServiceManager.getInstance().getPersistenceService().save(metaData);
		}
		this.setInt("CLIENT_ID", clientId);
		this.setValue("START_TIME", startTime);
		this.setDouble("START_ODOMETER", startOdometer);
		this.setValue("TRIP_NOTES", tripNotes);
	}

	/**
	 * Always generates a new CLIENT_ID, advancing the stored counter, and saves a TripMetaData for
	 * it without setting a server id.
	 */
	public Trip(Date startTime, double startOdometer, int categoryId, String categoryName, double categoryValue,
			int purposeId, String purposeName, int jobId, String jobName, String tripNotes, String vehicleId,
			int eventSource) {
		super(tripType);
		int lastId = UserSettings.getInt("last.created.trip.id", 0);
		int id = this.generateId(lastId);
		this.setInt("CLIENT_ID", id);
		this.setValue("START_TIME", startTime);
		this.setDouble("START_ODOMETER", startOdometer);
		this.setInt("CATEGORY_ID", categoryId);
		this.setValue("CATEGORY_NAME", categoryName);
		this.setDouble("CATEGORY_VALUE", categoryValue);
		this.setInt("PURPOSE_ID", purposeId);
		this.setValue("PURPOSE_NAME", purposeName);
		this.setInt("JOB_ID", jobId);
		this.setValue("JOB_NAME", jobName);
		this.setValue("TRIP_NOTES", tripNotes);
		this.setValue("VEHICLE_ID", vehicleId);
		this.setInt("EVENT_SOURCE", eventSource);

		TripMetaData metaData = new TripMetaData(id);
		ServiceManager.getInstance().getPersistenceService().save(metaData);
	}

	// Starts from a random id on first use, otherwise takes the next one, skipping ids already stored.
	private int generateId(int lastId) {
		// On first use the id is the work id plus a random value from 0 to 1073741822; after that
		// it is lastId plus 1.
		int id = lastId;
		if (lastId <= 0) {
			SecureRandom random = new SecureRandom();
			id = Application.getInstance().getUserSettings().getWorkId() + random.nextInt(1073741823);
		}
		else {
			id++;
		}
		// If TripMetaData already exists for the candidate, the recursive call tries the next one.
		// With lastId 41 and 42 taken, the inner call returns 43, and every level stores 43.
		if (ServiceManager.getInstance().getPersistenceService().load(TripMetaData.META_DATA, new Integer(id)) != null) {
			id = this.generateId(id);
		}
		// Persisting the result lets the next call continue from this id instead of drawing a new
		// random start.
		UserSettings.setLong("last.created.trip.id", id);
		return id;
	}

	public int getEventSource() {
		// Returns -1 when EVENT_SOURCE was never set, as with the two shorter constructors.
		return this.getIntOr("EVENT_SOURCE", -1);
	}

	public void setEndOdometer(double endOdometer) {
		this.setDouble("END_ODOMETER", endOdometer);
	}

	public void setEventSource(int eventSource) {
		this.setInt("EVENT_SOURCE", eventSource);
	}

	public void setVehicleId(String vehicleId) {
		this.setValue("VEHICLE_ID", vehicleId);
	}

	public void setEndTime(Date endTime) {
		this.setValue("END_TIME", endTime);
	}

	public int getEditSource() {
		return this.getIntOr("EDIT_SOURCE", 0);
	}

	public void setCommuterDistance(double commuterDistance) {
		this.setDouble("COMMUTER_DISTANCE", commuterDistance);
	}

	public void setPurposeId(int purposeId) {
		this.setInt("PURPOSE_ID", purposeId);
	}

	public void setPurposeName(String purposeName) {
		this.setValue("PURPOSE_NAME", purposeName);
	}

	/**
	 * START_TRIP_MEDIA_ID holds a Date here, which getStartTripMedia reads back as a Date.
	 */
	public void setStartTripMedia(Date photoGuuId) {
		this.setValue("START_TRIP_MEDIA_ID", photoGuuId);
	}

	public int getLinkedRecordId() {
		// Looks up the TripMetaData saved under this trip's CLIENT_ID and returns its server id,
		// or -1 if none was saved.
		TripMetaData metaData = (TripMetaData) ServiceManager.getInstance().getPersistenceService()
				.load(TripMetaData.META_DATA, new Integer(this.getClientId()));
		if (metaData != null) {
			return metaData.getServerId();
		}
		return -1;
	}

	public void setExtraExpenses(double extraExpenses) {
		this.setDouble("EXTRA_EXPENSES", extraExpenses);
	}

	public void setCategoryId(int categoryId) {
		this.setInt("CATEGORY_ID", categoryId);
	}

	public void setCategoryName(String categoryName) {
		this.setValue("CATEGORY_NAME", categoryName);
	}

	public void setEndTripMedia(Date photoGuuId) {
		this.setValue("END_TRIP_MEDIA_ID", photoGuuId);
	}

	public int getClientId() {
		return this.getIntOr("CLIENT_ID", -1);
	}

	public void setCategoryValue(double categoryValue) {
		this.setDouble("CATEGORY_VALUE", categoryValue);
	}

	public void setJobId(int jobId) {
		this.setInt("JOB_ID", jobId);
	}

	public void setTripNotes(String tripNotes) {
		this.setValue("TRIP_NOTES", tripNotes);
	}

	public Date getStartTime() {
		return this.getDate("START_TIME");
	}

	public void setGpsMiles(double gpsMiles) {
		this.setDouble("GPS_MILES", gpsMiles);
	}

	public void setEditSource(int editSource) {
		this.setInt("EDIT_SOURCE", editSource);
	}

	public void setJobName(String jobName) {
		this.setValue("JOB_NAME", jobName);
	}

	public Date getEndTime() {
		return this.getDate("END_TIME");
	}

	public void setStartOdometer(double startDistance) {
		this.setDouble("START_ODOMETER", startDistance);
	}

	public void deleteTrip(int tripId) {
		// Deletes the stored trip with the given id, which need not be this object's CLIENT_ID.
		ServiceManager.getInstance().getPersistenceService().deleteObject(tripType, new Integer(tripId));
	}

	public int getPurposeId() {
		return this.getIntOr("PURPOSE_ID", -1);
	}

	public String getPurposeName() {
		return this.getStringOr("PURPOSE_NAME", "");
	}

	public String getCategoryName() {
		return this.getStringOr("CATEGORY_NAME", "");
	}

	public int getCategoryId() {
		return this.getIntOr("CATEGORY_ID", -1);
	}

	public double getCategoryValue() {
		return this.getDouble("CATEGORY_VALUE");
	}

	public int getJobId() {
		return this.getIntOr("JOB_ID", -1);
	}

	public String getJobName() {
		return this.getStringOr("JOB_NAME", "");
	}

	public Date getStartTripMedia() {
		return this.getDate("START_TRIP_MEDIA_ID");
	}

	public Date getEndTripMedia() {
		return this.getDate("END_TRIP_MEDIA_ID");
	}

	public double getTripDistance() {
		// A trip without END_TIME reports -1. Otherwise the distance is end minus start odometer,
		// for example 1235.5 - 1200.5 = 35.
		if (this.getDate("END_TIME") == null) {
			return -1;
		}
		return this.getDouble("END_ODOMETER") - this.getDouble("START_ODOMETER");
	}

	public double getStartOdometer() {
		return this.getDouble("START_ODOMETER");
	}

	public String getVehicleId() {
		return this.getStringOr("VEHICLE_ID", "");
	}

	public double getEndOdometer() {
		return this.getDouble("END_ODOMETER");
	}

	public double getCommuterDistance() {
		return this.getDouble("COMMUTER_DISTANCE");
	}

	public double getTotalCost() {
		// A distance of -1, which covers a trip with no end time, leaves only the extra expenses,
		// with 0 used when none are stored.
		if (this.getTripDistance() == -1) {
			return this.getDoubleOr("EXTRA_EXPENSES", 0);
		}
		// A positive commuter distance is deducted before pricing: 35 miles, commuter 10, category
		// value 0.5 and extras 4 give 4 + 25 * 0.5 = 16.5. A commuter distance of zero or -1 skips
		// the deduction.
		if (this.getDoubleOr("COMMUTER_DISTANCE", 0) > 0) {
			return this.getDoubleOr("EXTRA_EXPENSES", 0)
					+ (this.getTripDistance() - this.getDoubleOr("COMMUTER_DISTANCE", 0))
					* this.getDouble("CATEGORY_VALUE");
		}
		return this.getDoubleOr("EXTRA_EXPENSES", 0)
				+ this.getTripDistance() * this.getDouble("CATEGORY_VALUE");
	}

	public double getExtraExpenses() {
		return this.getDoubleOr("EXTRA_EXPENSES", (double) 0);
	}

	public long getDuration() {
		// Returns the milliseconds between START_TIME and END_TIME, or 0 if either is missing; for
		// example, 09:00 to 09:45 gives 2700000.
		if (this.getDate("END_TIME") != null && this.getDate("START_TIME") != null) {
			return this.getDate("END_TIME").getTime() - this.getDate("START_TIME").getTime();
		}
		return 0;
	}

	public String getTripNotes() {
		return this.getStringOr("TRIP_NOTES", "");
	}

	public double getGpsMiles() {
		// Returns -1 when GPS_MILES was never set.
		return this.getDoubleOr("GPS_MILES", -1);
	}
}
