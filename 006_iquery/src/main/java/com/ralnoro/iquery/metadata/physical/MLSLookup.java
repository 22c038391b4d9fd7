package com.ralnoro.iquery.metadata.physical;

/**
 * A lookup of localized values for a column.
 */
public interface MLSLookup
{
}
