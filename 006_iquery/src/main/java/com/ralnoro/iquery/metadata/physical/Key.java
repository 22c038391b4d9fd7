/*
 * Describes a table key: the columns it spans and its table, both lookups able to fail with
 * MetadataException.
 */
package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A key of a table.
 */
public interface Key
{

	List<Column> getColumns() throws MetadataException;

	Table getTable() throws MetadataException;
}
