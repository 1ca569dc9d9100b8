/*
 * Holds one record as a map from column name to value, tied to its ObjectType, and defines the
 * binary stream format records are saved in. writeValue prefixes every value with a Column type
 * code and then its payload, recursing into lists, maps and nested records; readValue reads the
 * same layout back, and readObject resolves each record's type name through RecordStore.registry
 * before filling a new instance column by column. setValue checks values against the declared
 * column type, while the toX conversions let the typed getters read any stored value loosely.
 * compareValues and compareKeys order records by primary key for COMPARATOR.
 */
package com.brasatix.device.persistence;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.util.Logger2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

public class PersistentObject extends EnumerableHashMap {
    private static final Logger2 log = Logger2.getLogger("Persistence");

    /**
     * Orders records by primary key; both arguments must be PersistentObjects whose types have a
     * primary key.
     */
    public static final ItemComparator COMPARATOR = new ItemComparator() {
        @Override
        public int compare(Object a, Object b) {
            return ((PersistentObject)a).compareKeys((PersistentObject)b);
        }
    };

    public final ObjectType type;

    protected PersistentObject(ObjectType type) {
        this.type = type;
    }

    /**
     * Ordinary values are ordered by < and >. Equal values and NaN fall through to the raw bit
     * patterns, which puts -0.0 before 0.0 (its sign bit makes the long negative) and places NaN
     * after every non-NaN value.
     */
    private static int compareDoubles(double d1, double d2) {
        if (d1 < d2) {
            return -1;
        }
        if (d1 > d2) {
            return 1;
        }
        long thisBits = Double.doubleToLongBits(d1);
        long thatBits = Double.doubleToLongBits(d2);
        return (thisBits == thatBits ? 0 :
                (thisBits < thatBits ? -1 :
                        1));
    }

    /**
     * The branch is chosen from the first argument's type only, and the second is converted to
     * match. Integer-like values return their difference reduced modulo Integer.MAX_VALUE, so 10
     * against 3 gives 7 and null against 4 gives -4. Byte arrays, booleans, lists, maps, records
     * and unknown types all compare as equal.
     */
    public static int compareValues(Object first, Object second) {
        byte type = Column.typeOf(first);

        switch (type) {
            case Column.VOID:
            case Column.TYPE_LONG:
            case Column.TYPE_INT:
            case Column.TYPE_DATE: {
                long a = toLong(first);
                long b = toLong(second);
                return (int) ((a + -b) % Integer.MAX_VALUE);
            }
            case Column.TYPE_BYTE_ARRAY:
                return 0;

            case Column.TYPE_BOOL:
                return 0;

            case Column.TYPE_DOUBLE:
            case Column.TYPE_FLOAT: {
                double a = toDouble(first);
                double b = toDouble(second);
                return compareDoubles(a, b);
            }

            // toStringValue turns null into the text "null", so a null second argument compares as
            // that word.
            case Column.TYPE_STRING: {
                String a = toStringValue(first);
                String b = toStringValue(second);
                return a.compareTo(b);
            }

            default:
                return 0;
        }
    }

    /**
     * The direction is only handed to getColumnsFor and to nested reads; because getOptions
     * ignores it, values are read in the same column order writeObject wrote them. The type name
     * must be registered in RecordStore.registry, and each value goes through setValue, so a null
     * value leaves its column absent.
     */
    public static PersistentObject readObject(DataInputStream in, int direction) throws IOException {
        String tableName = in.readUTF();

        // Marker that writeObject writes for a null record.
        if (tableName.equals("NULL_OBJECT")) return null;

        ObjectType type = (ObjectType) RecordStore.registry.get(tableName);


        // Uses the type's native class when it has one, so the result may be a subclass.
        PersistentObject result = type.newInstance();

        Column[] columns = result.type.getColumnsFor(direction);

        for (int idx = 0; idx < columns.length; idx++) {
            result.setValue(columns[idx].name, readValue(in, direction));
        }

        return result;
    }

    /**
     * Writes the type name, then each value in column order with no column names, so the reader
     * depends on both sides using the same column array. A missing value is written as a bare VOID
     * tag.
     */
    public static void writeObject(PersistentObject po, DataOutputStream out) throws IOException {
        if (po == null) {
            out.writeUTF("NULL_OBJECT");
            return;
        }

        out.writeUTF(po.type.name);

        Column[] columns = po.type.getColumns();

        for (int idx = 0; idx < columns.length; idx++) {
            Object value = po.getValue(columns[idx].name);
            writeValue(value, out);
        }
    }

    /**
     * Layout is one type-code byte followed by the payload. For example, Integer 5 takes five
     * bytes (code 2, then a four-byte int), and a list holding Long 7 and null becomes code 9,
     * count 2, code 1 with eight bytes, then code 0.
     */
    public static void writeValue(Object value, DataOutputStream out) throws IOException {
        byte type = Column.typeOf(value);
        out.writeByte(type);

        long time;

        switch (type) {
            case Column.VOID:
                break;
            case Column.TYPE_BOOL:
                out.writeBoolean((Boolean) value);
                break;
            case Column.TYPE_STRING:
                out.writeUTF((String) value);
                break;
            case Column.TYPE_INT:
                out.writeInt((Integer) value);
                break;
            case Column.TYPE_DATE:
                time = ((Date) value).getTime();
                out.writeLong(time);
                break;
            case Column.TYPE_FLOAT:
                out.writeFloat((Float) value);
                break;
            case Column.TYPE_DOUBLE:
                out.writeDouble((Double) value);
                break;
            case Column.TYPE_LONG:
                out.writeLong((Long) value);
                break;
            case Column.TYPE_LIST: {
                SortableList sl = ((SortableList) value);
                out.writeInt(sl.size());
                Enumeration en = sl.elements();
                while (en.hasMoreElements()) {
                    writeValue(en.nextElement(), out);
                }

                break;
            }
            // Each entry is written key first, then value, each with its own type code.
            case Column.TYPE_MAP: {
                EnumerableHashMap map = ((EnumerableHashMap) value);
                out.writeInt(map.size());
                Enumeration en = map.keyElements();
                while (en.hasMoreElements()) {
                    Object entryKey = en.nextElement();
                    writeValue(entryKey, out);
                    writeValue(map.get(entryKey), out);
                }

                break;
            }
            // The length prefix lets the reader size its buffer before reading the raw bytes.
            case Column.TYPE_BYTE_ARRAY: {
                byte array[] = (byte[]) value;
                out.writeInt(array.length);
                out.write(array);
                break;
            }

            case Column.TYPE_CUSTOM_OBJECT:
                writeObject((PersistentObject) value, out);
                break;

            // Reached for the -1 code typeOf returns for unsupported values; the code byte has
            // already been written by then.
            default:
                throw new IOException("Don't know how to save type! " + type);

        }
    }

    /**
     * Mirrors writeValue: the leading code picks the branch, and collections and nested records
     * recurse with the same direction. Unknown codes fall out of the switch into an IOException.
     */
    public static Object readValue(DataInputStream in, int direction) throws IOException {
        byte type = in.readByte();

        switch (type) {
            case Column.VOID:
                return null;
            case Column.TYPE_BOOL:
                // Reuses the shared Boolean constants instead of allocating a new wrapper.
                return (in.readBoolean()) ? Boolean.TRUE : Boolean.FALSE;
            case Column.TYPE_STRING:
                return in.readUTF();
            case Column.TYPE_INT:
                return new Integer(in.readInt());
            case Column.TYPE_DATE:
                return new Date(in.readLong());
            case Column.TYPE_FLOAT:
                return new Float(in.readFloat());
            case Column.TYPE_DOUBLE:
                return new Double(in.readDouble());
            case Column.TYPE_LONG:
                return new Long(in.readLong());
            case Column.TYPE_BYTE_ARRAY: {
                int byteCount = in.readInt();
                byte array[] = new byte[byteCount];
                // A single read may return fewer bytes than requested, so reads repeat until the
                // array is full. If the stream ends first, this is only logged.
                int readBytes = 0;
                while (readBytes < byteCount) {
                    int n = in.read(array, readBytes, byteCount - readBytes);
                    if (n < 0) break;
                    readBytes += n;
                }
                if (readBytes != byteCount) {
                    log.warn("CustomObject", "Unable to read byte array. Wanted " + byteCount + ", got" + readBytes);
                }

                // When the stream ends early, the unread tail of the array stays zero.
                return array;
            }
            case Column.TYPE_LIST: {
                int count = in.readInt();
                // The stored count presizes the list and bounds the loop.
                SortableList array = new SortableList(count);
                for (int idx = 0; idx < count; idx++) {
                    Object value = readValue(in, direction);
                    array.add(value);
                }
                return array;
            }
            case Column.TYPE_MAP: {
                int count = in.readInt();
                EnumerableHashMap map = new EnumerableHashMap(count);
                for (int idx = 0; idx < count; idx++) {
                    // The key is read before the value, matching the order writeValue used.
                    map.put(readValue(in, direction), readValue(in, direction));
                }
                return map;
            }
            case Column.TYPE_CUSTOM_OBJECT:
                return readObject(in, direction);
        }

        throw new IOException("Unrecognized type loaded: " + type);
    }

    /**
     * Strings count as true only for "true" or "1", characters only for 't'; anything else goes
     * through toLong, so 2.5 is true and "yes" is false.
     */
    public static boolean toBoolean(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        if (value instanceof String) return ("true".equals(value) || "1".equals(value));
        if (value instanceof Character) {
            char charValue = ((Character) value).charValue();
            return (charValue == 't');
        }

        return (toLong(value) != 0);
    }

    /**
     * Longs outside the int range are narrowed by a plain cast and keep only their low 32 bits.
     */
    public static int toInt(Object value) {
        if (value instanceof Integer) return ((Integer) value).intValue();

        return (int) toLong(value);
    }

    /**
     * Names with no declared column are not checked. A mismatch throws, so an Integer stored under
     * a TYPE_LONG column is rejected; setLong and setInt box to the exact wrapper to match.
     */
    private void checkType(String columnName, Object value) {
        Column c = type.findColumn(columnName);
        if (c != null) {
            if (Column.typeOf(value) != c.type) {
                throw new RuntimeException("TYPE UNKNOWN!!! Expecting: " + c.typeName() + " But Received: " + value.getClass().getName());
            }
        }
    }


    /**
     * Doubles and floats are truncated through an int, so 3.9 becomes 3; strings that do not parse
     * as a long, null and other types yield 0, so "12x" gives 0.
     */
    public static long toLong(Object value) {
        if (value instanceof Long) return ((Long) value).longValue();
        if (value instanceof Integer) return ((Integer) value).longValue();
        if (value instanceof Boolean) return (((Boolean) value).booleanValue()) ? 1 : 0;
        if (value instanceof Character) {
            char charValue = ((Character) value).charValue();
            return charValue;
        }

        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (Exception e) {
                return 0;
            }
        }

        if (value instanceof Double) return ((Double) value).intValue();
        if (value instanceof Float) return ((Float) value).intValue();

        return 0;
    }

    public static float toFloat(Object value) {
        if (value instanceof Float) return ((Float) value).floatValue();

        return (float) toDouble(value);
    }

    /**
     * Dates give their milliseconds; unparsable strings, null and other types give 0.
     */
    public static double toDouble(Object value) {
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Double) return ((Double) value).doubleValue();
        if (value instanceof Integer) return ((Integer) value).doubleValue();
        if (value instanceof Long) return ((Long) value).doubleValue();
        if (value instanceof Boolean) return (((Boolean) value).booleanValue()) ? 1 : 0;
        if (value instanceof Character) {
            char charValue = ((Character) value).charValue();
            return charValue;
        }
        if (value instanceof Date) return new Long(((Date) value).getTime()).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Non-dates are taken as milliseconds since the epoch, so null or "abc" becomes the epoch
     * itself.
     */
    public static Date toDate(Object value) {
        if (value instanceof Date) return (Date) value;
        return new Date(toLong(value));
    }

    /**
     * Byte arrays are decoded with the platform default charset, dates become their millisecond
     * count, and null becomes the text "null".
     */
    public static String toStringValue(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value);
        }
        return (value instanceof Date) ? ("" + ((Date) value).getTime()) : ("" + value);
    }

    /**
     * Throws when the primary key column is declared but unset. Types without a primary key get
     * "AG" plus the current time, which can differ on each call.
     */
    public String getKey() {
        if (type.primaryKey != null) {
            Object value = getValue(type.primaryKey.name);
            if (value == null) {
                throw new NullPointerException("Primary key not populated");
            }

            return toStringValue(value);
        }

        return "AG" + System.currentTimeMillis();
    }

    /**
     * Reads this object's value under the key column of right's type and right's value under this
     * object's key column; with one shared type both name the same column. If either type lacks a
     * primary key, this ends in a NullPointerException.
     */
    public int compareKeys(PersistentObject right) {
        Object leftValue = getValue(right.type.primaryKey.name);
        Object rightValue = right.getValue(type.primaryKey.name);

        return compareValues(leftValue, rightValue);
    }



    /**
     * Like the other getXOr methods, the default is returned only when get yields null; any other
     * value goes through the matching conversion, here toString.
     */
    public String getStringOr(String key, String none) {
        Object value = get(key);
        if (value == null) return none;
        return value.toString();
    }

    public Date getDateOr(String key, Date none) {
        Object value = get(key);
        if (value == null) return none;
        return toDate(value);
    }

    public void setDouble(String name, double value) {
        setValue(name, new Double(value));
    }

    public void setFloat(String name, float value) {
        setValue(name, new Float(value));
    }

    public void setLong(String name, long value) {
        setValue(name, new Long(value));
    }

    /**
     * Null removes the entry rather than storing it, so absence and null read the same through the
     * getters. Non-null values are type-checked before being put.
     */
    public void setValue(String name, Object value) {
        if (value != null) {
            checkType(name, value);
            super.put(name, value);
        }
        else if (containsKey(name)) {
            remove(name);
        }
    }

    public void setBoolean(String name, boolean value) {
        setValue(name, (value) ? Boolean.TRUE : Boolean.FALSE);
    }

    public double getDoubleOr(String name, double none) {
        Object value = get(name);
        if (value == null) return none;
        return toDouble(value);
    }

    public float getFloatOr(String name, float none) {
        Object value = get(name);
        if (value == null) return none;
        return toFloat(value);
    }

    public long getLongOr(String name, long none) {
        Object value = get(name);
        if (value == null) return none;
        return toLong(value);
    }

    public Object getValueOr(String name, Object none) {
        Object value = get(name);
        if (value == null) return none;
        return value;
    }

    public void setInt(String name, int value) {
        setValue(name, new Integer(value));
    }

    public boolean getBooleanOr(String key, boolean none) {
        Object value = get(key);
        if (value == null) return none;
        return toBoolean(value);
    }

    public int getIntOr(String key, int none) {
        Object value = get(key);
        if (value == null) return none;
        return toInt(value);
    }

    /**
     * Requires equal entries through the map's own equality and then equal types, with two null
     * types matching.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        if (!(obj instanceof PersistentObject)) return false;

        PersistentObject o = (PersistentObject) obj;

        if (type != null) {
            if (!type.equals(o.type)) return false;
        }
        else if (o.type != null) {
            return false;
        }

        return true;
    }

    public Object getValue(String name) {
        Object result = getValueOr(name, null);


        return result;
    }

    public int getInt(String name) {
        return getIntOr(name, 0);
    }

    public long getLong(String name) {
        return getLongOr(name, 0);
    }

    /**
     * Depends only on the type, so records of one type share a hash whatever their values.
     */
    public int hashCode() {
        if (type != null) {
            return type.hashCode();
        }

        return 0;
    }

    public float getFloat(String name) {
        return getFloatOr(name, 0);
    }

    public double getDouble(String name) {
        return getDoubleOr(name, 0);
    }

    public boolean getBoolean(String name) {
        return getBooleanOr(name, false);
    }

    public String getString(String name) {
        return getStringOr(name, "");
    }

    /**
     * Returns null when the column is absent.
     */
    public Date getDate(String name) {
        return getDateOr(name, (Date)null);
    }

    /**
     * Goes through getKey, so it throws for a record whose declared primary key is unset.
     */
    public String toString() {
        return "Type: " + type + ", " + getKey();
    }
}
