package com.ralnoro.iquery.metadata.physical;

/**
 * A column of a relational table.
 */
public interface Column extends PhysicalResource
{
}
