package com.brasatix.collections;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * A HashMap that can also hand out its values or keys as an Enumeration, each one backed by a live
 * iterator over the map's view.
 */
public class EnumerableHashMap<K,V> extends HashMap<K,V> {
    public EnumerableHashMap() {
        super();
    }

    public EnumerableHashMap(int capacity) {
        super(capacity);
    }

    public Enumeration valueElements() {
        return new IteratorEnumeration<V>(values().iterator());
    }

    public Enumeration keyElements() {
        return new IteratorEnumeration<K>(keySet().iterator());
    }
}
