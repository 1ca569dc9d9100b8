/*
 * Persistent weekly summary with an integer ID and four string fields: start date, end date, work
 * minutes and break minutes. The static block registers this column layout under key "0" and
 * builds the shared ObjectType that the constructors pass up. The four-argument constructor takes
 * a fresh ID from allocateId and then stores the values.
 */
package com.brasatix.biz.timecard;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.Application;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;

import java.security.SecureRandom;

public class WeeklySummary extends PersistentObject {
	private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();

	public final static ObjectType descriptor;

	static {
		fieldDefinitions.put(Integer.toString(0), new Column[] {
				new Column("ID", (byte) 2, 1),
				new Column("START_DATE", (byte) 7),
				new Column("END_DATE", (byte) 7),
				new Column("WORK_MINUTES", (byte) 7),
				new Column("BREAK_MINUTES", (byte) 7) });

		descriptor = new ObjectType("WeeklySummary", fieldDefinitions,
				WeeklySummary.class);
	}

	public WeeklySummary() {
		super(descriptor);
	}

	public WeeklySummary(String startDate, String endDate, String workMinutes, String breakMinutes) {
		this();

		// The default of -1 means no id has been created yet, which makes allocateId choose a
		// random start.
		int lastId = UserSettings.getInt("last.created.weekly.summary.id", -1);
	    int id = allocateId(lastId);

	    setInt("ID", id);
		setValue("START_DATE", (Object) startDate);
		setValue("END_DATE", (Object) endDate);
		setValue("WORK_MINUTES", (Object) workMinutes);
		setValue("BREAK_MINUTES", (Object) breakMinutes);
	}

	/**
	 * Returns lastId + 1, or, when lastId is 0 or below, the work id plus a random value from 0 to
	 * 1073741822. If that id is already stored, it recurses with the taken id as lastId: 41 yields
	 * 42, or 43 when 42 exists. The chosen id is saved as the new last id.
	 */
	private int allocateId(int lastId) {
	    int id = 0;

	    if (lastId <= 0) {
	      SecureRandom random = new SecureRandom();

	      id = Application.getInstance().getUserSettings().getWorkId()
	        + random.nextInt(1073741823);
	    } else {
	      id = lastId + 1;
	    }

	    // Skip ids that are already stored
	    if (ServiceManager.getInstance().getPersistenceService().load(descriptor, new Integer(id)) != null)
	    {
	      id = allocateId(id);
	    }

	    UserSettings.setLong("last.created.weekly.summary.id", id);

	    return id;
	  }

	public String getStartDate()
	{
		return getString("START_DATE");
	}

	public String getEndDate()
	{
		return getString("END_DATE");
	}

	public String getWorkMinutes()
	{
		return getString("WORK_MINUTES");
	}

	public String getBreakMinutes()
	{
		return getString("BREAK_MINUTES");
	}
}
