/*
 * Describes a relational schema that lists the tables it contains and finds one table by its
 * label.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A schema of relational tables.
 */
public interface RelationalSchema extends Schema
{
	List<Table> getContainedTables() throws MetadataException;

	Table getTableWithLabel(String tableLabel) throws MetadataException;
}
