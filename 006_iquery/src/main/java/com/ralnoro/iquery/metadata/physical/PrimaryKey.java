package com.ralnoro.iquery.metadata.physical;

/**
 * The primary key of a table.
 */
public interface PrimaryKey extends UniqueKey
{
}
