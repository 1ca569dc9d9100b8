/*
 * Persistent record of one queued outgoing message, holding a sequential ID, a message type, a
 * timestamp and raw data; CommunicationQueue reloads these records ordered by ID.
 */
package com.brasatix.device.communication;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

import java.util.Date;

public class DispatchMessage extends PersistentObject {
	private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();
	static public final ObjectType SCHEMA;
	static {
		fieldDefinitions.put(Integer.toString(0), new Column[] {
				new Column("ID", (byte) 2, 1),
				new Column("MESSAGE_TYPE_ID", (byte) 7),
				new Column("TIME_STAMP", (byte) 5),
				new Column("DATA", (byte) 8)
		});
		SCHEMA = new ObjectType("DispatchMessage", fieldDefinitions, DispatchMessage.class);
	}

	/**
	 * Next ID to hand out, shared by all instances; 0 means it has not yet been seeded from
	 * storage.
	 */
	private static int nextId = 0;
	
	public DispatchMessage() {
		super(SCHEMA);
	}

	public DispatchMessage(String type, Date timeStamp, byte[] data) {
		super(SCHEMA);
		// While the counter is 0, the constructor seeds it from the highest stored ID plus one.
		// For stored IDs 4 and 7, the sort gives 4, 7 and nextId becomes 8; this message gets 8
		// and the counter moves to 9. With nothing stored, the first message gets 0 and the
		// counter becomes 1, so later calls skip the scan.
		if (nextId == 0) {
			SortableList sortedMessages = ServiceManager.getInstance().getPersistenceService().queryAll(SCHEMA).sorted(new ItemComparator() {
											@Override
											public int compare(Object item1, Object item2) {
												return ((DispatchMessage)item1).getInt("ID") - ((DispatchMessage)item2).getInt("ID");
											}
										});
			if (sortedMessages != null && sortedMessages.size() > 0) {
				DispatchMessage lastMessage = (DispatchMessage) sortedMessages.get(sortedMessages.size() - 1);
				if (lastMessage != null) {
					nextId = lastMessage.getInt("ID");
				} else {
					nextId = sortedMessages.size();
				}
				nextId++;
			}
		}
		setInt("ID", nextId++);
		setValue("MESSAGE_TYPE_ID", (Object) type);
		setValue("TIME_STAMP", (Object) timeStamp);
		setValue("DATA", data);
	}

	public String getMessageType() {
		return getString("MESSAGE_TYPE_ID");
	}
}
