/*
 * Persistent record for a form draft, holding its id, the FormRecord metadata and an update time.
 * Column definitions are registered once in a static block, and the resulting DESCRIPTOR is passed
 * to the persistence base by both constructors.
 */
package com.brasatix.biz.form;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

import java.util.Date;

public class FormDraftRecord extends PersistentObject {
  private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();
  public static final ObjectType DESCRIPTOR;
  static {
    fieldDefinitions.put(Integer.toString(0), new Column[]{
        new Column("ID", (byte) 2, 1),
        new Column("FORM_METADATA", (byte) 11),
        new Column("UPDATE_TIME", (byte) 5)
    });
    DESCRIPTOR = new ObjectType("FormDraft", fieldDefinitions, FormDraftRecord.class);
  }
  public FormDraftRecord() {
    super(DESCRIPTOR);
  }
  
  /**
   * The id is stored as an int column. The metadata and time are stored as objects, to be read
   * back by getFormMetadata.
   */
  public FormDraftRecord(int id, FormRecord fr, Date updateTime) {
    super(DESCRIPTOR);
    setInt("ID", id);
    setValue("FORM_METADATA", fr);
    setValue("UPDATE_TIME", (Object) updateTime);
  }

  public FormRecord getFormMetadata() {
    // Returns null when no metadata was stored, for example on a record built with the no-argument
    // constructor.
    return (FormRecord)get("FORM_METADATA");
  }
}
