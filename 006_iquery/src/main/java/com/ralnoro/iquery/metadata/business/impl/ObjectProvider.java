package com.ralnoro.iquery.metadata.business.impl;

/**
 * An item read from a model document that stands for another object (a foreign object built by an
 * integrated handler, or a generic value): the reader hands the provided object, not the item, to
 * the object that consumes the relationship.
 */
public interface ObjectProvider {
    /** @return the object this item provides, or null if it is not available (yet). */
    Object getObject();
}
