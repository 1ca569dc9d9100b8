/*
 * Stores a shift record: a generated id, date, work and break minutes and start date, all kept as
 * strings, plus a list of ShiftAction entries. The three-argument constructor takes its id from
 * generateId. generateId continues from the last id saved in UserSettings, or starts at a random
 * offset from the work id. It skips ids already stored and saves the chosen one back. Actions are
 * appended through a lazily created list held in the record itself.
 */
package com.brasatix.biz.timecard;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;

import java.security.SecureRandom;

public class Shift extends PersistentObject {
    private static final EnumerableHashMap fieldSpecs = new EnumerableHashMap();

    static {
        fieldSpecs.put(Integer.toString(0), new Column[]{new Column("ID", (byte) 2, 1),
                new Column("DATE", (byte) 7), new Column("WORK_MINUTES", (byte) 7),
                new Column("BREAK_MINUTES", (byte) 7),
                new Column("SHIFT_START_DATE", (byte) 7),
                new Column("SHIFT_ACTION_LIST", (byte) 9)});
    }

    public static final ObjectType schema =
            new ObjectType("Shift", fieldSpecs, Shift.class);

    public Shift() {
        super(schema);
    }

    public Shift(String date, String workMinutes, String breakMinutes) {
        this();
        // The stored key defaults to -1, which sends generateId to its random start.
        setInt("ID", generateId(UserSettings.getInt("last.created.shfit.id", -1)));
        setValue("DATE", (Object) date);
        setValue("WORK_MINUTES", (Object) workMinutes);
        setValue("BREAK_MINUTES", (Object) breakMinutes);
    }

    /* Next free shift id; starts from a random value when none was stored yet */
    private int generateId(int lastId) {
        // For example, a stored 41 tries 42; if a Shift with 42 already exists, the recursion
        // tries 43, and so on.
        if (lastId > 0)
            lastId++;
        else {
            SecureRandom rand = new SecureRandom();
            // nextInt returns a value from 0 up to, but not including, the bound, added to the
            // work id.
            lastId = Application.getInstance().getUserSettings().getWorkId() + rand.nextInt(1073741823);
        }

        if (ServiceManager.getInstance().getPersistenceService().load(Shift.schema, new Integer(lastId)) != null)
            return generateId(lastId);

        // The id is stored before returning, so the next shift continues from it.
        UserSettings.setLong("last.created.shfit.id", lastId);
        return lastId;
    }

    /**
     * Creates the list on first use and stores it in the record, so items added to it become part
     * of the shift.
     */
    private SortableList getOrCreateActionList() {
        SortableList actionList = (SortableList) getValue("SHIFT_ACTION_LIST");
        if (actionList == null) {
            actionList = new SortableList();
            setValue("SHIFT_ACTION_LIST", actionList);
        }
        return actionList;
    }

    public int getId() {
        return getInt("ID");
    }

    /**
     * Appends msg to this shift's action list, creating the list if needed.
     */
    public void compareKeys(ShiftAction msg) {
        getOrCreateActionList().add(msg);
    }

    public void setShiftStartDate(String shiftStartDate){
        setValue("SHIFT_START_DATE", (Object) shiftStartDate);
    }

    public String getDate() {
        return getString("DATE");
    }

    public String getWorkMinutes() {
        return getString("WORK_MINUTES");
    }

    public String getBreakMinutes() {
        return getString("BREAK_MINUTES");
    }

    public String getShiftStartDate(){
        return getString("SHIFT_START_DATE");
    }

    /**
     * Returns null when no action was ever added, unlike getOrCreateActionList.
     */
    public SortableList getActionList() {
        return (SortableList) getValue("SHIFT_ACTION_LIST");
    }
}
