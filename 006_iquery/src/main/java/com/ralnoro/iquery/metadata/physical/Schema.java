package com.ralnoro.iquery.metadata.physical;

/**
 * A container of physical data (library, database schema, OLAP schema).
 */
public interface Schema extends PhysicalResource
{
}
