/*
 * Stores a worker record with id, display name, status id and time stamp under the ManagedWorker
 * schema. Status and time stamp are the fields that ManagedTimecardActionTask updates. equals
 * compares all four fields, comparing time stamps after millisecond truncation, while sameIdAs
 * compares ids only.
 */
package com.brasatix.biz.timecard;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.util.DateUtils2;

import java.util.Date;

public class ManagedWorker extends PersistentObject {

    private static final EnumerableHashMap fieldSpecs = new EnumerableHashMap();

    static {
        // The single column set is stored under the key "0"; the schema below is built from these
        // specs.
        fieldSpecs.put(Integer.toString(0), new Column[]{new Column("ID", (byte) 2, 1),
                new Column("DISPLAY_NAME", (byte) 7), new Column("STATUS_ID", (byte) 2),
                new Column("TIME_STAMP", (byte) 5)});
    }

    /**
     * Shared schema used by both constructors and by persistence queries such as
     * ManagedTimecardActionTask.findWorkers.
     */
    public static final ObjectType schema =
            new ObjectType("ManagedWorker", fieldSpecs, ManagedWorker.class);

    public ManagedWorker() {
        super(schema);
    }

    public ManagedWorker(int _id, String _display_name, Integer _status_id,
            Date _time_stamp) {
        super(schema);
        setInt("ID", _id);
        setValue("DISPLAY_NAME", (Object) _display_name);
        setValue("STATUS_ID", _status_id);
        setValue("TIME_STAMP", (Object) _time_stamp);
    }

    /**
     * True when both dates are equal after DateUtils2.truncateMillis, or when both are null;
     * exactly one null gives false.
     */
    private boolean sameDay(Date date1, Date date2) {
        if ((date1 != null) && (date2 != null)) {
            return (DateUtils2.truncateMillis(date1)
                    .equals(DateUtils2.truncateMillis(date2)));
        } else {
            return ((date1 == null) && (date2 == null));
        }
    }

    public Date getTimeStamp() {
        return getDate("TIME_STAMP");
    }

    /**
     * Matches on id alone, so two records of one worker with different statuses still match; null
     * or other types give false.
     */
    public boolean sameIdAs(Object m) {
        if (m != null) {
            if (!(m instanceof ManagedWorker)) {
                return false;
            }
            ManagedWorker msg = (ManagedWorker) m;
            return (getId() == msg.getId());
        }
        return false;
    }

    
    public int getId() {
        return getInt("ID");
    }
    
    public String getDisplayName() {
        return getString("DISPLAY_NAME");
    }

    public int getStatusId() {
        return getInt("STATUS_ID");
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (!(o instanceof ManagedWorker)) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            ManagedWorker msg = (ManagedWorker) o;

            return (this.getId() == msg.getId())
                    && (this.getStatusId() == msg.getStatusId())
                    && (this.getDisplayName().equals(msg.getDisplayName()))
                    && sameDay(this.getTimeStamp(), msg.getTimeStamp());
        }
    }

}
