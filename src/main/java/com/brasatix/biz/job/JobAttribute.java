/*
 * Registers the JobAttribute type with its columns under key "0" and reads the NAME, VALUE, ID and
 * SEQUENCE_NUMBER fields by column name.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

/**
 * PersistentObject to encapsulate a job attribute.
 */

public class JobAttribute extends PersistentObject {
	private static final EnumerableHashMap fieldDescriptors = new EnumerableHashMap();
	public static final ObjectType descriptor;

	static {
		fieldDescriptors.put(Integer.toString(0), new Column[] { new Column("ID", (byte) 2, 1),
				new Column("JOB_ID", (byte) 2), new Column("SEQUENCE_NUMBER", (byte) 2), new Column("NAME", (byte) 7),
				new Column("VALUE", (byte) 7), new Column("DATA_TYPE", (byte) 2), new Column("HIDDEN_FLAG", (byte) 6),
				new Column("JOB_ATTRIBUTE_ID", (byte) 2), new Column("REQUIRED", (byte) 6) });
		descriptor = new ObjectType("JobAttribute", fieldDescriptors, JobAttribute.class);
	}

	public JobAttribute() {
		super(descriptor);
	}

	public String getName() {
		return getString("NAME");
	}
	
	public String getValue() {
		return getString("VALUE");
	}
	
	public int getId() {
		return getInt("ID");
	}
	
	public int getSequenceNumber() {
		return getInt("SEQUENCE_NUMBER");
	}	
}
