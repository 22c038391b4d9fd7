package com.ralnoro.iquery.metadata.physical;

/**
 * A unique key of a table.
 */
public interface UniqueKey extends Key
{
}
