package com.ralnoro.iquery.metadata.physical;

/**
 * A column of an index.
 */
public interface IndexKey extends Key
{
}
