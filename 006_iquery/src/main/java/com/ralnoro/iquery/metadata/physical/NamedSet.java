package com.ralnoro.iquery.metadata.physical;

/**
 * A named set of a hierarchy.
 */
public interface NamedSet extends OlapItem
{
}
