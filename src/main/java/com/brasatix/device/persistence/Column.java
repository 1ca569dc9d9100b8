/*
 * Describes one field of a stored record type: a name, a one-byte type code and bit flags. The
 * same type codes tag each serialized value in the record stream, and typeOf maps a live Java
 * value onto them, so a code must not change once data has been written with it. typeName turns a
 * code back into text for error messages, and columnsEqual compares two column arrays when record
 * types are matched.
 */
package com.brasatix.device.persistence;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;

import java.util.Date;

public class Column {
    /**
     * Type code for a null value; it is written as a tag with no payload after it.
     */
    public final static byte VOID = 0;

    public final static byte TYPE_LONG = 1;
    public final static byte TYPE_INT = 2;
    public final static byte TYPE_DOUBLE = 3;
    public final static byte TYPE_FLOAT = 4;
    public final static byte TYPE_DATE = 5;
    public final static byte TYPE_BOOL = 6;
    public final static byte TYPE_STRING = 7;
    public final static byte TYPE_BYTE_ARRAY = 8;
    public final static byte TYPE_LIST = 9;
    public final static byte TYPE_MAP = 10;
    public final static byte TYPE_CUSTOM_OBJECT = 11;


    /**
     * Bit in flags; the owning record type treats the first column carrying it as its primary key.
     */
    public static final int PRIMARY_KEY = 0x01;

    public final byte type;
    public final String name;
    public final int flags;

    /**
     * Columns built this way carry no flags, so they can never become a primary key.
     */
    public Column(String name, byte type) {
        this.name = name;
        this.type = type;
        this.flags = 0;
    }

    public Column(String name, byte type, int flags) {
        this.name = name;
        this.type = type;
        this.flags = flags;
    }

    /**
     * PersistentObject is tested before EnumerableHashMap because it extends that map class; in
     * the other order every custom object would be tagged as a map. Any unsupported value, such as
     * a Character, yields -1, which the stream writer rejects.
     */
    public static byte typeOf(Object value) {
        if (value instanceof Long) return TYPE_LONG;
        if (value instanceof Integer) return TYPE_INT;
        if (value instanceof Boolean) return TYPE_BOOL;
        if (value instanceof Date) return TYPE_DATE;
        if (value instanceof String) return TYPE_STRING;
        if (value instanceof Double) return TYPE_DOUBLE;
        if (value instanceof Float) return TYPE_FLOAT;
        if (value instanceof SortableList) return TYPE_LIST;
        if (value instanceof PersistentObject) return TYPE_CUSTOM_OBJECT;
        if (value instanceof EnumerableHashMap) return TYPE_MAP;
        if (value instanceof byte[]) return TYPE_BYTE_ARRAY;
        if (value == null) return VOID;

        return -1;
    }

    public String typeName() {
        switch (type) {
            case 0:
                return "null";
            case 1:
                return "long";
            case 2:
                return "integer";
            case 3:
                return "double";
            case 4:
                return "float";
            case 5:
                return "Date";
            case 6:
                return "boolean";
            case 7:
                return "string";
            case 8:
                return "byteArray";
            case 9:
                return "list";
            case 10:
                return "map";
            case 11:
                return "customObject";
        }

        return "Unknown";
    }

    /**
     * Two null arrays match, and one null array against a non-null one does not. Otherwise
     * elements are compared pairwise up to the length of srcColumns; Column does not override
     * equals, so a pair matches only when both are the same instance or both are null.
     */
    static boolean columnsEqual(Column[] srcColumns, Column[] destColumns) {
        if (srcColumns == null && destColumns == null)
            return true;
        if (srcColumns != null && destColumns == null)
            return false;
        if (srcColumns == null)
            return false;

        int columnLength = srcColumns.length;
        int equalIdx = 0;
        while (equalIdx < columnLength && ((srcColumns[equalIdx] == null) ? (destColumns[equalIdx] == null) : srcColumns[equalIdx].equals(destColumns[equalIdx]))) {
            equalIdx++;
        }

        // True only when the loop passed every source index without finding a mismatch.
        return equalIdx >= columnLength;
    }
}
