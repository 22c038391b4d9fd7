package com.ralnoro.iquery.metadata.business;

/**
 * The key relationships of a table.
 */
public interface KeyRelationships
{
}
