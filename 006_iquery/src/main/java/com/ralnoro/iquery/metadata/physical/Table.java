package com.ralnoro.iquery.metadata.physical;

/**
 * A relational table.
 */
public interface Table extends PhysicalResource
{
}
