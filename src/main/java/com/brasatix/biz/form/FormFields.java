/*
 * Holds the ordered list of FormField objects for one form, stored in the FIELD_LIST column beside
 * FORM_ID in a single layout. getFields creates and stores an empty list on first use, so
 * addField, clearValues and getFieldElements all work on that same stored list.
 */
package com.brasatix.biz.form;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

import java.util.Enumeration;

public class FormFields extends PersistentObject
{

	private static final EnumerableHashMap columnsByVersion = new EnumerableHashMap();
	static {
		columnsByVersion.put(
				Integer.toString(0),
				new Column[]{
						new Column("FORM_ID", (byte) 2, 1),
						new Column("FIELD_LIST", (byte) 9)
							});
	}
	public static final ObjectType descriptor = new ObjectType("FormFields", columnsByVersion, FormFields.class);

	public FormFields() {
		super(descriptor);
	}
	
	public FormFields( int formId ) {
		super(descriptor);
		setInt("FORM_ID", formId );
	}

	public SortableList getFields() {
	    // Creating and storing the list here means callers never get null, and additions made
	    // through the returned list stay in FIELD_LIST.
	    SortableList list = (SortableList)getValue("FIELD_LIST");
	    if( list == null )
	    {
	        list = new SortableList();
	        setValue("FIELD_LIST", list );
	    }
		return list;
	}
	
	public void addField( FormField formField ) {
	    getFields().add( formField );
	}
	public void clearValues() {
        Enumeration items = getFields().elements();
        while (items.hasMoreElements()) {
            // The cast assumes every entry is a FormField; only VALUE is blanked to the empty
            // string and all other columns are kept.
            FormField key = (FormField) items.nextElement();
            key.setValue("VALUE", "");
        }

	}

	public Enumeration getFieldElements() {
		return this.getFields().elements();
	}
}
