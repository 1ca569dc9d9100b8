/*
 * Persistent record pairing a form draft id with a SortableList of that draft's fields. A static
 * block registers the column definitions under key "0" and builds the shared DESCRIPTOR that every
 * instance is constructed with.
 */
package com.brasatix.biz.form;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

public class FormDraftFieldsRecord extends PersistentObject {
  private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();
  public static final ObjectType DESCRIPTOR;
  static {
    fieldDefinitions.put(Integer.toString(0), new Column[] {
        new Column("ID", (byte) 2, 1),
        new Column("FIELD_LIST", (byte) 9)
    });
    DESCRIPTOR = new ObjectType("FormDraftFields", fieldDefinitions, FormDraftFieldsRecord.class);
  }
  
  public FormDraftFieldsRecord() {
    super(DESCRIPTOR);
  }
  
  /**
   * Stores the given list itself as FIELD_LIST; the list may be null, in which case getFieldList
   * replaces it on first read.
   */
  public FormDraftFieldsRecord(int formDraftId, SortableList sortableFields) {
    super(DESCRIPTOR);
    setInt("ID", formDraftId);
    setValue("FIELD_LIST", sortableFields);
  }
  
  /**
   * When FIELD_LIST is unset, an empty list is created and stored in the record, so later calls
   * return that same list and items added to it remain part of the record.
   */
  public SortableList getFieldList() {
    SortableList fieldList = (SortableList)getValue("FIELD_LIST");
    if(fieldList == null) {
      fieldList = new SortableList();
      setValue("FIELD_LIST", fieldList);
    }
    return fieldList;
  }
}
