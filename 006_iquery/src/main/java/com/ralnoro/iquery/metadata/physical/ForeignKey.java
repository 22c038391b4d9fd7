package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A foreign key of a table.
 */
public interface ForeignKey extends TableRelationshipKey
{

	List getColumnPairs() throws MetadataException;

	UniqueKey getUniqueKey() throws MetadataException;
}
