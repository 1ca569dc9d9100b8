package com.brasatix.collections;

import java.util.Comparator;

/**
 * A Comparator with nothing added; it is the type SortableList.sorted accepts.
 */
public interface ItemComparator<T> extends Comparator<T> {
}
