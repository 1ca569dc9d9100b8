/*
 * Persistent record for a trip purpose, holding an id, a display name and a default flag. It is
 * built on the TRIP_PURPOSE type, whose columns are registered in the static block.
 */
package com.brasatix.biz.mileage;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

public class TripPurpose extends PersistentObject {

    private static final EnumerableHashMap fields = new EnumerableHashMap();
    
    public static final ObjectType TRIP_PURPOSE;

    static {
        fields.put(Integer.toString(0), new Column[] { new Column("ID", (byte) 2, 1), new Column("NAME", (byte) 7), new Column("SET_DEFAULT", (byte) 6) });

        TRIP_PURPOSE = new ObjectType("TripPurpose", fields, TripPurpose.class);
    }

    public TripPurpose() {
    	super(TRIP_PURPOSE);
    }
    
    public TripPurpose(int id, String name) {
    	super(TRIP_PURPOSE);
    	this.setInt("ID", id);
    	this.setValue("NAME", (Object) name);
    }

    public String getName() {
	return this.getString("NAME");
    }

    public int getId() {
	// Returns -1 when no id is stored.
	return this.getIntOr("ID", -1);
    }
    
    public boolean isDefault(){
    		return this.getBoolean("SET_DEFAULT");
    }
    
    @Override
    public String toString(){
    	return this.getString("NAME");
    }
   
}
