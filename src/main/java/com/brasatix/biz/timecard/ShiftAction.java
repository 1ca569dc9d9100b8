/*
 * Stores one action taken during a shift: the owning shift's id, a GUID string, the action id and
 * the action date as a string. The fields are set through the four-argument constructor and read
 * back through typed getters.
 */
package com.brasatix.biz.timecard;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

public class ShiftAction extends PersistentObject {

    private static final EnumerableHashMap fieldSpecs = new EnumerableHashMap();

    static {
        fieldSpecs.put(Integer.toString(0), new Column[]{new Column("ACTION_DATE", (byte) 7, 1),
                new Column("SHIFT_ID", (byte) 2), new Column("ACTION_GUID", (byte) 7),
                new Column("ACTION_ID", (byte) 2)});
    }

    public static final ObjectType schema =
            new ObjectType("ShiftAction", fieldSpecs, ShiftAction.class);

    public ShiftAction() {
        super(schema);
    }

    /**
     * shiftId links this entry to the Shift whose getId returns the same value; the GUID is stored
     * without a getter here.
     */
    public ShiftAction(int shiftId, String guid, int actionId, String actionDate) {
        this();
        setInt("SHIFT_ID", shiftId);
        setValue("ACTION_GUID", (Object) guid);
        setInt("ACTION_ID", actionId);
        setValue("ACTION_DATE", (Object) actionDate);
    }

    public int getShiftId() {
        return getInt("SHIFT_ID");
    }

    public String getActionDate() {
        return getString("ACTION_DATE");
    }

    public int getActionId() {
        return getInt("ACTION_ID");
    }
}
