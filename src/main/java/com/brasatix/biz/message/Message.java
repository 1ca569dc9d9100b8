/*
 * Defines the persisted Message record. A static block builds the column list and the ObjectType
 * table that every instance is created against, and static RecordCondition values give callers
 * ready filters on the deletion, viewed and creation columns. Accessors read columns by name
 * through the PersistentObject base.
 */
package com.brasatix.biz.message;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;

import java.util.Date;

public class Message extends PersistentObject {
	/**
	 * Holds a single entry, keyed by the string "0", that maps to the full column array handed to
	 * TABLE.
	 */
	private final static EnumerableHashMap FIELD_DEFINITIONS = new EnumerableHashMap();
	public final static ObjectType TABLE;

	static {
		Column idColumn = new Column("ID", (byte) 2, 1);
		Column authorColumn = new Column("AUTHOR", (byte) 7);
		Column createdColumn = new Column("CREATED_DATE", (byte) 5);
		Column subjectColumn = new Column("SUBJECT", (byte) 7);
		Column textColumn = new Column("TEXT", (byte) 7);
		Column viewedColumn = new Column("VIEWED_DATE", (byte) 5);
		Column deletedColumn = new Column("DELETED_DATE", (byte) 5);
		Column IsViewedColumn = new Column("IS_VIEWED", (byte) 6);
		FIELD_DEFINITIONS.put(Integer.toString(0),
				new Column[] { idColumn, authorColumn, createdColumn,
						subjectColumn, textColumn, viewedColumn, deletedColumn, IsViewedColumn });
		TABLE = new ObjectType("Message", FIELD_DEFINITIONS, Message.class);

	}

	/**
	 * Checks DELETED_DATE, the column DeleteMessagesTask stamps, using RecordCondition.MISSING.
	 */
	public static final RecordCondition deletedDateField = new RecordCondition("DELETED_DATE", 1, RecordCondition.MISSING);
	public static final RecordCondition isViewedField = new RecordCondition("IS_VIEWED", 2, Boolean.TRUE);
	/**
	 * Matches messages created since the start of the day it is asked on, so a process alive past
	 * midnight compares against the new day.
	 */
	public static RecordCondition createdDateField() {
		return new RecordCondition("CREATED_DATE", 4, new Date(DateUtils2.startOfToday()));
	}
	/**
	 * Uses the same column and value as isViewedField but is built with code 4 instead of 2.
	 */
	public static final RecordCondition isViewedChangedField = new RecordCondition("IS_VIEWED", 4, Boolean.TRUE);

	public Message() {
		super(TABLE);
	}
	
	public Message(int id){
		super(TABLE);
		this.setInt("ID", id);
	}

	public int getId() {
		return this.getInt("ID");
	}

	public String getSubject() {
		return this.getString("SUBJECT");
	}


	/**
	 * Persists through the shared persistence service and passes its int result back unchanged.
	 */
	public int save() {
		return ServiceManager.getInstance().getPersistenceService().save(this);
	}
}
