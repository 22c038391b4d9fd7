package com.ralnoro.iquery.metadata.physical;

/**
 * The details table of localized values.
 */
public interface MLSLookupDetailsTable
{
}
