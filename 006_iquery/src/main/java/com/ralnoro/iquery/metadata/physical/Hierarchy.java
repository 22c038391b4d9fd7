package com.ralnoro.iquery.metadata.physical;

/**
 * A hierarchy of a dimension.
 */
public interface Hierarchy extends OlapItem
{
}
