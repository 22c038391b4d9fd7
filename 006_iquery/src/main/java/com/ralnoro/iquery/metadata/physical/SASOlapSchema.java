package com.ralnoro.iquery.metadata.physical;

/**
 * An OLAP schema of the OLAP server.
 */
public interface SASOlapSchema extends OlapSchema
{
}
