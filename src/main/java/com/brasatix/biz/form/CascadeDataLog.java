/*
 * Stores records that tie a form ID and a field ID to a version string, and queries which form IDs
 * have records. The static block builds the schema once: one column set, keyed "0", declaring
 * VERSION (type 7, with an extra argument 1), FIELD_ID and FORM_ID (type 2). queryFormIds runs a
 * precomputed SELECT DISTINCT over FORM_ID through the persistence service.
 */
package com.brasatix.biz.form;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

public class CascadeDataLog extends PersistentObject{
	
	private static final EnumerableHashMap columns = new EnumerableHashMap();
	public static final ObjectType table;
	private static final String formIdQuery;

	static {
		columns.put(Integer.toString(0), new Column[] { 
				new Column("VERSION", (byte) 7, 1), 
				new Column("FIELD_ID", (byte) 2) ,
				new Column("FORM_ID", (byte) 2)
				});

		table = new ObjectType("CascadeDataLog", columns, CascadeDataLog.class);
		
		// Built after table is assigned because it reads table.name; the result is "SELECT
		// DISTINCT(FORM_ID) FROM " followed by that name.
		formIdQuery = new StringBuffer("SELECT DISTINCT(").append("FORM_ID").append(") FROM ")
									    .append(table.name).toString();
		
	}
	
	public CascadeDataLog() {
		super(table);
	}
	
	public CascadeDataLog(int formId, int fieldId, String version) {
		super(table);
		setValue("VERSION", (Object) version) ;
		setInt("FORM_ID", formId);
		setInt("FIELD_ID", fieldId); 
    }
	
	
	public static SortableList queryFormIds() {
		// Passes type code 2, the same code FORM_ID is declared with.
		return ServiceManager.getInstance().getPersistenceService().findByName(formIdQuery, (byte) 2);
	}
	
	public String  getVersion() {
		return getString("VERSION");
	}
	
	public int  getFormId() {
		return getInt("FORM_ID");
	}
	
	public int  getFieldId() {
		return getInt("FIELD_ID");
	}
	
}
