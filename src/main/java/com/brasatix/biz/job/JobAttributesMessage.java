/*
 * Registers the JobAttributes message type, with the same JOB_ID and ATTRIBUTE_LIST columns under
 * key "0" as JobActionsMessage, but built on BaseMessage.
 */
package com.brasatix.biz.job;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;

/*
 * To hold the job attributes.
 */
public class JobAttributesMessage extends BaseMessage {
	private static final EnumerableHashMap fieldDescriptors = new EnumerableHashMap();
	public static final ObjectType descriptor;

	static {
		fieldDescriptors.put(Integer.toString(0), new Column[] {
				new Column("JOB_ID", (byte) 2, 1),
				new Column("ATTRIBUTE_LIST", (byte) 9)
		});
		descriptor = new ObjectType("JobAttributes", fieldDescriptors, JobAttributesMessage.class);
	}
	
	private SortableList attributeList = null;

	public JobAttributesMessage() {
		super(descriptor);
	}

	/**
	 * Fills JOB_ID; the attribute list is left as it is.
	 */
	public JobAttributesMessage(int jobId) {
		super(descriptor);
		setInt("JOB_ID", jobId);
	}
}
