/*
 * Holds a persisted vehicle record with ID, NAME, STATUS and PAIRED_WORKER columns, registered
 * once in the static block as TYPE under descriptor key "0". The accessors read and write those
 * columns through the inherited getters and setters. findLastPaired loads the vehicle whose ID is
 * stored in user settings, and getPairingState and getDisplayName classify a vehicle with the same
 * checks in the same order.
 */
package com.brasatix.biz.vehicle;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

public class Vehicle extends PersistentObject{

	/**
	 * Maps descriptor keys to column arrays; it is filled only in the static block, before TYPE is
	 * built from it.
	 */
	private static final EnumerableHashMap descriptors = new EnumerableHashMap(); 
	
	public static final ObjectType TYPE;
	static {
		Column ID = new Column("ID", (byte) 2, 1);
		Column NAME = new Column("NAME", (byte) 7);
		Column STATUS = new Column("STATUS", (byte) 6);
		Column USER_WHO_PAIRED = new Column("PAIRED_WORKER", (byte) 7);

		Column[] columns = new Column[] {
				ID,
				NAME,
				STATUS,
				USER_WHO_PAIRED
		};

		descriptors.put(Integer.toString(0), columns);

		TYPE = new ObjectType( "Vehicle", descriptors, Vehicle.class);
	}

	public Vehicle() {
		super(TYPE);
	}

	public Vehicle(int id, String name, boolean unavailable, String workerPaired) {
		this();
		setInt("ID", id);
		setValue("NAME", name);
		// STATUS stores the unavailable flag, so isUnavailable reads back this same boolean.
		setBoolean("STATUS", unavailable);
		setValue("PAIRED_WORKER", workerPaired);
	}

	public void setPairedWorker(String pairedWorker) {
		setValue("PAIRED_WORKER", pairedWorker);
	}

	/**
	 * Get the last vehicle assigned to the device.
	 * 
	 * @return vehicle assigned to the user
	 */
	public static Vehicle findLastPaired() {
		// -1 is the fallback when no id is stored; the query is then skipped and null is returned,
		// as it is when the ID lookup finds no row. Otherwise the first match is returned.
		int lastPairedVehicleId = UserSettings.getInt("last.vehicle.paired.id", -1);
		if (lastPairedVehicleId != -1) {
			RecordCondition condition = new RecordCondition("ID", 1, new Integer(lastPairedVehicleId));
			
			SortableList vehicles = ServiceManager.getInstance().getPersistenceService().query(TYPE, condition);
			
			if (vehicles != null && vehicles.size() > 0 && vehicles.get(0) != null) {
				return (Vehicle) vehicles.get(0);
			}
		}
		
		return null;
	}

	public int getId() {
		return getInt("ID");
    }
	
	public String getName() {
	    return getString("NAME");
	}
	
	public boolean isUnavailable() {
	    return getBoolean("STATUS");
	}
	
	public String getPairedWorker() {
	    return getString("PAIRED_WORKER");
	}
	
	/**
	 * Example: a vehicle T1 that is available, not the last paired one and paired to worker W1
	 * yields "T1 (W1)"; with no paired worker it yields just "T1".
	 */
	public String getDisplayName() {
		StringBuffer strBuff = new StringBuffer();
		
		if (isUnavailable()) {
			strBuff.append(getName());
			strBuff.append(" (");
			strBuff.append("unavailable");
			strBuff.append(")");
		} else if (getId() == UserSettings.getInt("last.vehicle.paired.id", - 1)) {
			strBuff.append(getName());
			strBuff.append(" (");
			strBuff.append("me");
			strBuff.append(")");
		} else if (StringUtils.isEmpty(getPairedWorker())) {
		    strBuff.append(getName());
		} else {
			strBuff.append(getName());
			strBuff.append(" (");
			strBuff.append(getPairedWorker());
			strBuff.append(")");
		}
		
		return strBuff.toString();
	}
	
	/**
	 * Checks run in priority order: unavailable gives 3 even if it is also the last paired
	 * vehicle, the stored last paired id gives 1, a non-empty paired worker gives 2, and anything
	 * else gives 0.
	 */
	public int getPairingState() {
		if (isUnavailable()) {
			return 3;
		}
		
		if (getId() == UserSettings.getInt("last.vehicle.paired.id", - 1)) {
			return 1;
		}
		
		if (!StringUtils.isEmpty(getPairedWorker())) {
			return 2;
		}
		
	    return 0;
	}
	
}
