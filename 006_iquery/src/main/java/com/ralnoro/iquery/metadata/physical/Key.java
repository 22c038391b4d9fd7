package com.ralnoro.iquery.metadata.physical;

/**
 * A key of a table.
 */
public interface Key
{
}
