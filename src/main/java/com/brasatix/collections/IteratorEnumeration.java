package com.brasatix.collections;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Adapts an Iterator to Enumeration by forwarding each call, so running past the end throws the
 * iterator's NoSuchElementException.
 */
class IteratorEnumeration<E> implements Enumeration<E> {
    Iterator<E> iterator;

    IteratorEnumeration(Iterator<E> iterator) {
	this.iterator = iterator;
    }

    public boolean hasMoreElements() {
	return iterator.hasNext();
    }

    public E nextElement() {
	return iterator.next();
    }
}
