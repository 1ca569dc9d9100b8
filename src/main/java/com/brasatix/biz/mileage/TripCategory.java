/*
 * Models a trip category as a persistent record with an ID, a NAME, a numeric VALUE and a
 * SET_DEFAULT flag, all in one column list keyed "0". The three-argument constructor fills ID,
 * NAME and VALUE and leaves SET_DEFAULT unset.
 */
package com.brasatix.biz.mileage;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

public class TripCategory extends PersistentObject {

	private static final EnumerableHashMap definitions = new EnumerableHashMap();

	static {
		definitions.put(Integer.toString(0), new Column[] { new Column("ID", (byte) 2,
				1), new Column("NAME", (byte) 7),
				new Column("VALUE", (byte) 3),
				new Column("SET_DEFAULT", (byte) 6), });
	}

	public static final ObjectType categoryType = new ObjectType("TripCategory", definitions, TripCategory.class);

	public TripCategory() {
		super(categoryType);
	}

	public TripCategory(int categoryId, String categoryName, double categoryValue) {
		super(categoryType);
		this.setInt("ID", categoryId);
		this.setValue("NAME", categoryName);
		this.setDouble("VALUE", categoryValue);
	}

	public double getValue() {
		return this.getDouble("VALUE");
	}

	public String getName() {
		return this.getString("NAME");
	}

	public boolean isSetDefault() {
		return this.getBoolean("SET_DEFAULT");
	}

	@Override
	public String toString() {
		// Returns the name, so the category shows by name wherever toString is used.
		return this.getString("NAME");
	}

	public int getId() {
		// Returns -1 when ID is unset, as after the no-argument constructor.
		return this.getIntOr("ID", -1);
	}
}
