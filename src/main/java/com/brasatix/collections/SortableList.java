package com.brasatix.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.ListIterator;

/**
 * An ArrayList that can return a sorted copy of itself or enumerate its items.
 */
public class SortableList<E> extends ArrayList<E> {
    public SortableList() {
    }

    public SortableList(int size) {
	super(size);
    }

    /**
     * Returns a sorted shallow copy and leaves this list unchanged. The clone's items are sorted
     * as an array and written back in order, so [3, 1, 2] yields [1, 2, 3] while this list stays
     * [3, 1, 2].
     */
    public SortableList<E> sorted(ItemComparator<E> comparator) {
	SortableList<E> clone = (SortableList<E>) this.clone();

	Object[] array = clone.toArray();

	Arrays.sort(array, (ItemComparator) comparator);

	ListIterator<E> iterator = clone.listIterator();
	for (int i = 0; i < array.length; i++) {
	    iterator.next();
	    iterator.set((E) array[i]);
	}

	return clone;
    }

    public Enumeration elements() {
	return new IteratorEnumeration<E>(iterator());
    }
}
