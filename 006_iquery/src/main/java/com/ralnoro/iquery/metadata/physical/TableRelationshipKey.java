package com.ralnoro.iquery.metadata.physical;

/**
 * A key that relates two tables.
 */
public interface TableRelationshipKey extends Key
{
}
