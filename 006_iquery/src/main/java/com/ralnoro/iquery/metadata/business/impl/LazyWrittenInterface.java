package com.ralnoro.iquery.metadata.business.impl;

/**
 * Marks objects whose definition is not written where they are first referenced: each reference
 * is written as a use element, and the definition is written with the object that owns it (e.g.
 * a data source table's qualified columns).
 */
public interface LazyWrittenInterface {
}
