package com.brasatix.biz.poi;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

/**
 * A stored licence-plate record (EMRM pairing) with the columns NUMBER, DESCRIPTION and STATUS.
 * It has its own table, "LicensePlate"; biz.vehicle.Vehicle owns the table "Vehicle".
 */
public class Vehicle extends PersistentObject {

	private static final EnumerableHashMap fieldMap;

	static {
		fieldMap = new EnumerableHashMap();
		// There is one column set, under key "0". NUMBER is the only column given a third
		// argument.
		fieldMap.put(Integer.toString(0), new Column[] {
				new Column("NUMBER", (byte) 7, 1),
				new Column("DESCRIPTION", (byte) 7),
				new Column("STATUS", (byte) 6) });
	}

	public static final ObjectType SCHEMA = new ObjectType("LicensePlate", fieldMap,
			Vehicle.class);

	public Vehicle() {
		super(SCHEMA);
	}

	/**
	 * STATUS is stored with setBoolean and read back with getBoolean, so it must stay a boolean
	 * column.
	 */
	public Vehicle(String number, String description, boolean status) {
		super(SCHEMA);
		setValue("NUMBER", number);
		setValue("DESCRIPTION", description);
		setBoolean("STATUS", status);
	}

	public String getNumber() {
		return getString("NUMBER");
	}

	public boolean getStatus() {
		return getBoolean("STATUS");
	}
}
