package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.metadata.impl.ListUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List helpers of the query services: the list operations of {@link ListUtilities}, plus lists
 * made with a starting capacity and copy-on-write lists.
 */
public class ListUtils extends ListUtilities {

    /**
     * @param initialCapacity the number of elements the list holds before it grows.
     * @return a new empty list.
     */
    public static <T> List<T> newList(int initialCapacity) {
        return new ArrayList<T>(initialCapacity);
    }

    /**
     * @return a new empty list that can be read while it is changed: every change copies it.
     */
    public static <T> List<T> newCOWList() {
        return new CopyOnWriteArrayList<T>();
    }

    /**
     * @param expectedSize the number of elements expected (a copy-on-write list has no spare
     *        capacity, so it only documents the use).
     * @return a new empty copy-on-write list.
     */
    public static <T> List<T> newCOWList(int expectedSize) {
        return new CopyOnWriteArrayList<T>();
    }

    /**
     * @param elements the first elements (none for null).
     * @return a new copy-on-write list holding the elements.
     */
    public static <T> List<T> newCOWList(Collection<? extends T> elements) {
        return elements == null ? new CopyOnWriteArrayList<T>() : new CopyOnWriteArrayList<T>(elements);
    }
}
