package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;

/**
 * A stack without the synchronization of {@link java.util.Stack}, for use by one thread
 * (the reader and writer of a model).
 */
class UnsynchronizedStack<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /** Pushes the item onto the top of the stack. */
    public E push(E item) {
        add(item);
        return item;
    }

    /** Removes and returns the item on the top of the stack. */
    public E pop() {
        return remove(size() - 1);
    }

    /** Removes the item on the top of the stack. */
    public void removeTOS() {
        remove(size() - 1);
    }

    /** @return the item on the top of the stack, which stays there. */
    public E peek() {
        return get(size() - 1);
    }
}
