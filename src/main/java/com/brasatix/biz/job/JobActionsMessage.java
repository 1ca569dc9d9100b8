/*
 * Registers the JobActions message type with one column set under key "0", holding JOB_ID and
 * ATTRIBUTE_LIST, and lets the int constructor fill JOB_ID.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;

public class JobActionsMessage extends Message {
	private static final EnumerableHashMap fieldDescriptors = new EnumerableHashMap();
	public static final ObjectType descriptor;

	static {
		fieldDescriptors.put(Integer.toString(0), new Column[] {
				new Column("JOB_ID", (byte) 2, 1),
				new Column("ATTRIBUTE_LIST", (byte) 9)
		});
		descriptor = new ObjectType("JobActions", fieldDescriptors, JobActionsMessage.class);
	}


	public JobActionsMessage() {
		super(descriptor);
	}

	public JobActionsMessage(int jobId) {
		super(descriptor);
		setInt("JOB_ID", jobId);
	}
}
