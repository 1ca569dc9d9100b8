/*
 * Describes one persisted form field. A static table of column layouts, keyed by the schema
 * numbers "0" to "3", feeds the shared descriptor, and every instance is a PersistentObject built
 * on that descriptor whose values are read and written by column name. Each later layout repeats
 * the earlier columns in the same order and appends new ones, growing from 12 columns to 18, 19
 * and 20. getSize prefers NEW_FIELD_SIZE over SIZE. A dirty flag is kept as a plain Java field,
 * outside the column layouts.
 */
package com.brasatix.biz.form;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

public class FormField extends PersistentObject {

	/**
	 * In-memory flag changed only through setDirty; it is not one of the declared columns, so no
	 * layout below carries it.
	 */
	private boolean dirty = false;

	/**
	 * Layouts keyed by the string form of the schema number; each value is the ordered Column
	 * array for that number.
	 */
	private static final EnumerableHashMap columnsByVersion = new EnumerableHashMap();
	static {
		// Newest layout: layout 2 with FONT_SIZE appended at the end.
		columnsByVersion.put(
				Integer.toString(3),
				new Column[]{	new Column("ID", (byte) 2, 1),
								new Column("FORM_ID", (byte) 2),
								new Column("NAME", (byte) 7),
								new Column("VALUE", (byte) 7),
								new Column("SIZE", (byte) 2),
								new Column("DATA_TYPE", (byte) 2),
								new Column("SEQUENCE_NUMBER", (byte) 2),
								new Column("REQUIRED", (byte) 6),
								new Column("FIELD_OPTIONS", (byte) 7),
								new Column("DEFAULT_VALUE", (byte) 7),
								new Column("ACTUAL_DATA_TYPE", (byte) 2),
								new Column("EXTRA_DATA", (byte) 7),
								new Column("URL_DATA", (byte) 7),
								new Column("URL_METHOD", (byte) 7),
								new Column("URL_QUERY", (byte) 7),
								new Column("CASCADE_FILE_VERSION", (byte) 7),
								new Column("NEW_FIELD_SIZE", (byte) 2),
								new Column("MIN_NUMBER_OF_LINES", (byte) 2),
								new Column("CALCULATION_FORMULA", (byte) 7),
								new Column("FONT_SIZE", (byte) 2)
							});

		// Layout 2: layout 1 with CALCULATION_FORMULA appended.
		columnsByVersion.put(
				Integer.toString(2),
				new Column[]{	new Column("ID", (byte) 2, 1),
								new Column("FORM_ID", (byte) 2),
								new Column("NAME", (byte) 7),
								new Column("VALUE", (byte) 7),
								new Column("SIZE", (byte) 2),
								new Column("DATA_TYPE", (byte) 2),
								new Column("SEQUENCE_NUMBER", (byte) 2),
								new Column("REQUIRED", (byte) 6),
								new Column("FIELD_OPTIONS", (byte) 7),
								new Column("DEFAULT_VALUE", (byte) 7),
								new Column("ACTUAL_DATA_TYPE", (byte) 2),
								new Column("EXTRA_DATA", (byte) 7),
								new Column("URL_DATA", (byte) 7),
								new Column("URL_METHOD", (byte) 7),
								new Column("URL_QUERY", (byte) 7),
								new Column("CASCADE_FILE_VERSION", (byte) 7),
								new Column("NEW_FIELD_SIZE", (byte) 2),
								new Column("MIN_NUMBER_OF_LINES", (byte) 2),
								new Column("CALCULATION_FORMULA", (byte) 7)
							});

		// Layout 1: layout 0 plus six columns, URL_DATA through MIN_NUMBER_OF_LINES.
		columnsByVersion.put(
				Integer.toString(1),
				new Column[]{	new Column("ID", (byte) 2, 1),
								new Column("FORM_ID", (byte) 2),
								new Column("NAME", (byte) 7),
								new Column("VALUE", (byte) 7),
								new Column("SIZE", (byte) 2),
								new Column("DATA_TYPE", (byte) 2),
								new Column("SEQUENCE_NUMBER", (byte) 2),
								new Column("REQUIRED", (byte) 6),
								new Column("FIELD_OPTIONS", (byte) 7),
								new Column("DEFAULT_VALUE", (byte) 7),
								new Column("ACTUAL_DATA_TYPE", (byte) 2),
								new Column("EXTRA_DATA", (byte) 7),
								new Column("URL_DATA", (byte) 7),
								new Column("URL_METHOD", (byte) 7),
								new Column("URL_QUERY", (byte) 7),
								new Column("CASCADE_FILE_VERSION", (byte) 7),
								new Column("NEW_FIELD_SIZE", (byte) 2),
								new Column("MIN_NUMBER_OF_LINES", (byte) 2),
                            });		
		// Layout 0, the smallest: the twelve columns from ID to EXTRA_DATA.
		columnsByVersion.put(
				Integer.toString(0),
				new Column[]{	new Column("ID", (byte) 2, 1),
								new Column("FORM_ID", (byte) 2),
								new Column("NAME", (byte) 7),
								new Column("VALUE", (byte) 7),
								new Column("SIZE", (byte) 2),
								new Column("DATA_TYPE", (byte) 2),
								new Column("SEQUENCE_NUMBER", (byte) 2),
								new Column("REQUIRED", (byte) 6),
								new Column("FIELD_OPTIONS", (byte) 7),
								new Column("DEFAULT_VALUE", (byte) 7),
								new Column("ACTUAL_DATA_TYPE", (byte) 2),
								new Column("EXTRA_DATA", (byte) 7)
							});
	}

	public static final ObjectType descriptor = new ObjectType("FormField", columnsByVersion, FormField.class) {
		@Override
		public int getOptions(int version) {
			// Maps a version by range to one of the layout keys 0 to 3: up to 6 gives 0, 7 to 15
			// gives 1, 16 to 20 gives 2, and above 20 gives 3. For example, 12 fails the first
			// test, passes the second and returns 1.
			if (version <= 6)
				return 0;
			if (version <= 15)
				return 1;
			else if (version <= 20)
				return 2;
			return 3;
		}
	};

	public FormField() {
		super(descriptor);
	}
	
	/**
	 * Fills ID through ACTUAL_DATA_TYPE from the arguments; EXTRA_DATA and every column added
	 * after layout 0 are left unset.
	 */
	public FormField( int id, int formId, String name, String value, int size, int dataType, int seqNum, boolean required, String options, String defaultValue, int actualDataType) {
		super(descriptor);
		setInt("ID", id);
		setInt("FORM_ID", formId);
		setValue("NAME", name);
		setValue("VALUE", value);
		setInt("SIZE", size);
		setInt("DATA_TYPE", dataType);
		setInt("SEQUENCE_NUMBER", seqNum);
		setBoolean("REQUIRED", required);
		setValue("FIELD_OPTIONS", options);
		setValue("DEFAULT_VALUE", defaultValue);
		setInt("ACTUAL_DATA_TYPE", actualDataType);
	}

	public int getSize()
	{
	    // -1 is the default passed to getIntOr, and any -1 result, whether from that default or a
	    // stored -1, falls back to SIZE. With NEW_FIELD_SIZE giving -1 and SIZE 40 the result is
	    // 40; with NEW_FIELD_SIZE 80 it is 80.
	    int size = getIntOr("NEW_FIELD_SIZE", -1);
	    return (size != -1 ? size : getInt("SIZE"));
	}

	public void setDirty(boolean dirty){
		this.dirty = dirty;
	}

	public boolean isDateType(){
		// True only for a DATA_TYPE of exactly 34; ACTUAL_DATA_TYPE is not consulted.
		return (34==getInt("DATA_TYPE"));
	}

	public boolean isDirty(){
		return dirty;
	}
}
