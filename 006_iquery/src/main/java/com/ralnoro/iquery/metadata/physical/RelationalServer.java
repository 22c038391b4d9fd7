package com.ralnoro.iquery.metadata.physical;

/**
 * A server of relational data.
 */
public interface RelationalServer extends SoftwareServer, SchemaContainer
{
}
