package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list whose searches compare elements by identity (==) instead of equals(), so that
 * model objects with the same name or content are kept apart.
 */
public class IdentityList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public IdentityList() {
        super();
    }

    public IdentityList(int initialCapacity) {
        super(initialCapacity);
    }

    public IdentityList(Collection<?> c) {
        super(c);
    }

    @Override
    public int indexOf(Object o) {
        for (int i = 0, n = size(); i < n; i++) {
            if (get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        for (int i = size() - 1; i >= 0; i--) {
            if (get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }

    /** @return a copy of the list, safe to iterate while the list changes. */
    @SuppressWarnings("unchecked")
    public <T> List<T> toList() {
        return new ArrayList<T>((List<T>) (List<?>) this);
    }

    /**
     * Adds the object unless the very same object is already in the list.
     * @return true if it was added.
     */
    public boolean addIfNotPresent(Object o) {
        if (contains(o)) {
            return false;
        }
        return add(o);
    }
}
