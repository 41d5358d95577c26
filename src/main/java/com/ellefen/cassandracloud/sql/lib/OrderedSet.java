package com.ellefen.cassandracloud.sql.lib;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/** A set that keeps its elements in the order they were first added. */
public class OrderedSet extends LinkedHashSet<Object> {

    /** Adds the elements of a collection, or the object itself when it is not one. */
    public boolean addAll(Object elements) {
        // null is not a Collection, so it is added as a single element.
        return elements instanceof Collection ? super.addAll((Collection<?>) elements) : add(elements);
    }

    public Object get(int index) {
        Iterator<Object> it = iterator();
        // Walks from the start, so get costs O(index); an index at or past size throws
        // NoSuchElementException.
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return it.next();
    }
}
