package com.ralnoro.iquery.metadata.physical;

/**
 * A calculated member of a hierarchy.
 */
public interface CalculatedMember extends OlapItem
{
}
