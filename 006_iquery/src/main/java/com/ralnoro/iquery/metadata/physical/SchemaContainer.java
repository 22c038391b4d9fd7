package com.ralnoro.iquery.metadata.physical;

/**
 * A server that holds schemas.
 */
public interface SchemaContainer extends PhysicalResource
{
}
