package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A unique key of a table.
 */
public interface UniqueKey extends Key
{

	List getForeignKeys() throws MetadataException;
}
