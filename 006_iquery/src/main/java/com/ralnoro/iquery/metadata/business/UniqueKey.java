package com.ralnoro.iquery.metadata.business;

/**
 * A unique key.
 */
public interface UniqueKey
{
}
