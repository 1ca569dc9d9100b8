/*
 * Describes a record type: its name, a map holding its column arrays, an optional concrete Java
 * class, and the primary-key column found at construction. Column arrays are looked up in data by
 * the decimal text of an option code, and getOptions always yields 0, so every lookup reads the
 * entry under "0". newInstance builds the objects that the stream reader fills, and equals
 * compares two descriptors by columns, name, class and key.
 */
package com.brasatix.device.persistence;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.util.Logger2;

public class ObjectType {
    private static final Logger2 log = Logger2.getLogger("Persistence");

    public final String name;
    public final EnumerableHashMap data;
    public final Class nativeClass;
    public final Column primaryKey;

    /**
     * data must already hold a Column[] under "0": the constructor reads it at once, and a missing
     * entry fails on columns.length. The scan stops at the first column with the PRIMARY_KEY bit,
     * so later flagged columns are ignored, and the key stays null when no column is flagged.
     */
    public ObjectType(String name, EnumerableHashMap data, Class nativeClass) {
        this.name = name;
        this.data = data;
        this.nativeClass = nativeClass;

        Column[] columns = getColumns();

        Column primaryKey = null;
        for (int idx = 0; idx < columns.length && primaryKey == null; idx++) {
            if ((columns[idx].flags & Column.PRIMARY_KEY) != 0) {
                primaryKey = columns[idx];
            }
        }

        this.primaryKey = primaryKey;
    }

    public int getOptions(int flags) {

        return 0;
    }

    Column findColumn(String name) {
        Column[] l = getColumns();
        for (int idx = 0; idx < l.length; idx++) {
            Column c = l[idx];
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    public Column[] getColumns() {
        return (Column[]) data.get(Integer.toString(getOptions(24)));
    }

    /**
     * Uses the class's no-argument constructor; any failure, including a class whose instances are
     * not PersistentObjects, is logged and a generic PersistentObject bound to this type is
     * returned instead.
     */
    public PersistentObject newInstance() {
        if (nativeClass != null) {
            try {
                return (PersistentObject) nativeClass.newInstance();
            }
            catch (Exception e) {
                log.error("COType", "Error creating an instance of a native class: [" + nativeClass + "] " + nativeClass.getName(), e);
            }
        }

        return new PersistentObject(this);
    }

    /**
     * Falls back to the base column array when nothing is stored under the option key.
     */
    public Column[] getColumnsFor(int flags) {
        Column[] columns = (Column[]) data.get(Integer.toString(getOptions(flags)));
        if (columns == null) {
            columns = getColumns();
        }

        return columns;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ObjectType)) return false;
        ObjectType otherType = (ObjectType)other;

        if (!Column.columnsEqual(getColumns(), otherType.getColumns())) return false;
        if (!name.equals(otherType.name)) return false;

        if (nativeClass != null) {
            if (!nativeClass.equals(otherType.nativeClass)) return false;
        }
        else if (otherType.nativeClass != null) {
            return false;
        }

        if (primaryKey != null) {
            if (!primaryKey.equals(otherType.primaryKey)) return false;
        }
        else if (otherType.primaryKey != null) {
            return false;
        }

        return true;
    }

    /**
     * Combines the fields with the usual multiply-by-31 chaining; a null class or key contributes
     * 0.
     */
    public int hashCode() {
        int result;
        result = name.hashCode();
        result = 31 * result + (data.hashCode());
        result = 31 * result + (nativeClass != null ? nativeClass.hashCode() : 0);
        result = 31 * result + (primaryKey != null ? primaryKey.hashCode() : 0);
        return result;
    }

    public String toString() {
        return "COType{" +
                "name='" + name + '\'' +
                '}';
    }
}
