/*
 * Persistent location record whose single schema revision, keyed "0", has ten columns, among them
 * an embedded address column that getAddress casts to Address. Getters read columns by name from
 * the PersistentObject store. LOCATION_TYPE and the two RecordCondition constants on DELETED_DATE
 * and IS_VIEWED are built in the static block at the end of the class.
 */
package com.brasatix.biz.location;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;

public class Location2 extends PersistentObject {
	public static final ObjectType LOCATION_TYPE;
	public static final RecordCondition DELETED_DATE_DEFAULT;
	public static final RecordCondition IS_VIEWED_DEFAULT;
	/**
	 * Declared before the static block, so Java initializes this map first and the block can then
	 * fill it.
	 */
	private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();

	public Location2() {
		super(LOCATION_TYPE);
	}

	public String getGuid() {
		return getString("GUID");
	}

	public String getReferenceNumber() {
		return getString("REFERENCE_NUMBER");
	}

	public Address getAddress() {
		return (Address) getValue("ADDRESS");
	}

	public String getName() {
		return getString("NAME");
	}

	public String getContactName() {
		return getString("CONTACT_NAME");
	}

	public String getContactPhone() {
		return getString("CONTACT_PHONE");
	}

	static {
		fieldDefinitions.put(Integer.toString(0), new Column[] {
				new Column("GUID", (byte) 7, 1),
				new Column("NAME", (byte) 7),
				new Column("REFERENCE_NUMBER", (byte) 7),
				new Column("CREATED_DATE", (byte) 5),
				new Column("DELETED_DATE", (byte) 5),
				new Column("IS_VIEWED", (byte) 6),
				new Column("ADDRESS", (byte) 11),
				new Column("SEQUENCE_NUMBER", (byte) 2),
				new Column("CONTACT_NAME", (byte) 7),
				new Column("CONTACT_PHONE", (byte) 7)

		} );
		
		// Built only after revision 0 is in the map, so the type sees the complete column list.
		LOCATION_TYPE = new ObjectType("Location", fieldDefinitions, Location2.class);
		DELETED_DATE_DEFAULT = new RecordCondition("DELETED_DATE", 1, RecordCondition.MISSING);
		IS_VIEWED_DEFAULT = new RecordCondition("IS_VIEWED", 2,Boolean.TRUE);
	}
}
