/*
 * A persistent row recording one time-card action for a worker: an id, the time, the action's name
 * and the worker id. The columns are registered once, under key "0", in the static table
 * definition. Each new row takes its id from a counter kept in UserSettings.
 */
package com.brasatix.biz.timecard;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class TimecardHistory extends PersistentObject {

	private static int lastId;

	private static final EnumerableHashMap columns = new EnumerableHashMap<>();
	static {
		columns.put(Integer.toString(0),
					new Column[] {
							new Column("ID", (byte) 2, 1),
							new Column("DATE", (byte) 5),
							new Column("NAME", (byte) 7),
							new Column("WORKER_ID", (byte) 2)
						});
	}

	public static final ObjectType TABLE = new ObjectType("TimecardHistory",
															columns,
															TimecardHistory.class);
	public TimecardHistory() {
		super(TABLE);
	}

	/**
	 * Stores the action's name rather than its id, so lookups match by name.
	 */
	public TimecardHistory(int workerId, Date d, TimecardAction action) {
		super(TABLE);
		setInt("ID", nextId());
		setInt("WORKER_ID", workerId);
		setValue("DATE", (Object) d);
		setValue("NAME", (Object) action.getName());
	}

	/**
	 * Reads the stored counter, increments it and writes it back before returning. The first id is
	 * therefore 1, and numbering carries across restarts.
	 */
	private static int nextId() {
		lastId = UserSettings.getInt("TIMECARD_HISTORY_ID", 0);
		UserSettings.setLong("TIMECARD_HISTORY_ID", ++lastId);
		return lastId;
	}

	public String getName() {
		return getString("NAME");
	}

	public Date getDate() {
		return getDate("DATE");
	}
}
