package com.ralnoro.iquery.metadata.physical;

/**
 * An index of a table.
 */
public interface Index
{

	IndexKey getKey();
}
