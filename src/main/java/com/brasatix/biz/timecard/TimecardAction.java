/*
 * Stores a timecard action's id, name, status description and form id; the id becomes a worker's
 * status in ManagedTimecardActionTask. getName localizes the stored name on each call. A
 * per-instance table of seen action ids, outside the schema, backs markSeen and containsAction.
 */
package com.brasatix.biz.timecard;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

import java.util.Hashtable;

public class TimecardAction extends PersistentObject {

    private static final EnumerableHashMap fieldSpecs = new EnumerableHashMap();

    static {
        fieldSpecs.put(Integer.toString(0), new Column[]{new Column("ID", (byte) 2, 1),
                new Column("NAME", (byte) 7), new Column("STATUS_DESCRIPTION", (byte) 7),
                new Column("FORM_ID", (byte) 2)});
    }

    public static final ObjectType schema =
            new ObjectType("TimecardAction", fieldSpecs, TimecardAction.class);

    /**
     * In-memory only, with action ids as keys and empty strings as values; it starts empty for
     * each instance.
     */
    private Hashtable seenIds = new Hashtable();

    public TimecardAction() {
        super(schema);
    }

    public TimecardAction(int _id, String _name, String _status_description) {
        super(schema);
        setInt("ID", _id);
        setValue("NAME", (Object) _name);
        setValue("STATUS_DESCRIPTION", (Object) _status_description);
    }

    public int getId() {
        return getInt("ID");
    }

    public boolean containsAction(TimecardAction action) {
        // Compares by id alone, so a different object with the same id as one passed to markSeen
        // also returns true.
        return seenIds.containsKey(new Integer(action.getId()));
    }

    public String getName() {
        // The stored NAME is treated as a key and passed to the Localizer on every call.
        return Localizer.getInstance().localize(getString("NAME"));
    }

    public void markSeen(TimecardAction action) {
        seenIds.put(new Integer(action.getId()), "");
    }

    public int getFormId() {
        return getInt("FORM_ID");
    }
}
