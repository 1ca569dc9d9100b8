/*
 * Describes how a name/value record is stored and gives typed access to it. The static block fills
 * the layout map before building DESCRIPTOR from it, so the two statements must stay in that
 * order. Both constructors pass DESCRIPTOR to the base class. getName and getValue read the KEY
 * and VALUE columns that the two-argument constructor writes.
 */
package com.brasatix.device.resources;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

/**
 * A name/value pair the server sends with ConfigDownloadTask type 2 (texts for the string
 * table, read by Localizer.reload), stored in its own table "PropertyRecord" (KEY primary key, VALUE).
 */
public class PropertyRecord extends PersistentObject {
	private static final EnumerableHashMap layouts = new EnumerableHashMap();
	public static final ObjectType DESCRIPTOR;

	static {
		// Registers one layout under the key "0", with the two columns in this order.
		layouts.put(Integer.toString(0), new Column[] { new Column("KEY", (byte) 7, 1), new Column("VALUE", (byte) 7) });
		DESCRIPTOR = new ObjectType("PropertyRecord", layouts, PropertyRecord.class);
	}

	public PropertyRecord() {
		super(DESCRIPTOR);
	}

	public PropertyRecord(String name, String value) {
		super(DESCRIPTOR);
		setValue("KEY", (Object) name);
		setValue("VALUE", (Object) value);
	}

	public String getName() {
		return getString("KEY");
	}

	public String getValue() {
		return getString("VALUE");
	}
}
