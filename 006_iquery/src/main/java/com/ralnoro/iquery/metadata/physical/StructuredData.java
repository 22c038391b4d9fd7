package com.ralnoro.iquery.metadata.physical;

/**
 * A resource that has a structure of columns and keys.
 */
public interface StructuredData extends PhysicalResource
{
}
