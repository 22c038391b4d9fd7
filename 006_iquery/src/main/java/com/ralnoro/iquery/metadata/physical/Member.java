package com.ralnoro.iquery.metadata.physical;

/**
 * A member of a hierarchy.
 */
public interface Member extends OlapItem
{
}
