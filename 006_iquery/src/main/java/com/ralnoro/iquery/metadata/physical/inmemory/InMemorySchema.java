package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.physical.Schema;

/**
 * A schema (library) that lives only in memory: a named, described container of in-memory
 * tables.
 */
public abstract class InMemorySchema extends InMemoryResourceImpl implements Schema
{
	protected InMemorySchema()
	{
	}

	/**
	 * Makes a schema with the label and description of the given one.
	 */
	protected InMemorySchema(InMemorySchema schema)
	{
		setLabel(schema.getLabel());
		setDescription(schema.getDescription());
	}
}
