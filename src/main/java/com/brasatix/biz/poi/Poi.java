/*
 * Point of interest kept as a persistent object under the type name "POI". Each accessor reads or
 * writes one named column of the schema built once in the static block, and the list screen loads
 * all records through SCHEMA.
 */
package com.brasatix.biz.poi;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

/**
 *
 * point of interest stored as a persistent object
 *
 */

public class Poi extends PersistentObject {
    private static final EnumerableHashMap columns;
    public static final ObjectType SCHEMA;

    static {
	columns = new EnumerableHashMap();
	// One column set is stored under key "0". The accessors rely on the exact column names listed
	// here, so renaming a column means renaming it in its getter and setter too.
	columns.put(Integer.toString(0),
						new Column[] { new Column("ID", (byte) 2, 1), // 0
								new Column("NAME", (byte) 7), // 1
								new Column("ADDRESS", (byte) 7), // 2
								new Column("PHONE", (byte) 7), // 3
								new Column("INFO", (byte) 7), // 4
								new Column("LATITUDE", (byte) 3), // 5
								new Column("LONGITUDE", (byte) 3) }); // 6

	SCHEMA = new ObjectType("POI", columns, Poi.class);
    }

    public Poi() {
	super(SCHEMA);
    }

    /**
     * Creates a record with only its ID set; the other columns keep whatever defaults
     * PersistentObject gives.
     */
    public Poi(int id) {
	super(SCHEMA);
	setInt("ID", id);
    }

    public String getName() {
	return getString("NAME");
    }

    public void setName(String name) {
	setValue("NAME", name);
    }

    public String getAddress() {
	return getString("ADDRESS");
    }

    public void setAddress(String address) {
	setValue("ADDRESS", address);
    }

    public String getPhone() {
	return getString("PHONE");
    }

    public void setPhone(String phone) {
	setValue("PHONE", phone);
    }

    public String getInfo() {
	return getString("INFO");
    }

    public void setInfo(String info) {
	setValue("INFO", info);
    }

    public double getLatitude() {

	return getDouble("LATITUDE");
    }

    public void setLatitude(double latitude) {

	setDouble("LATITUDE", latitude);
    }

    public double getLongitude() {

	return getDouble("LONGITUDE");
    }

    public void setLongitude(double longitude) {

	setDouble("LONGITUDE", longitude);
    }
}
