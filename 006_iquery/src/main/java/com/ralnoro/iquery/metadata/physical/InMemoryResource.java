package com.ralnoro.iquery.metadata.physical;

/**
 * A physical resource that lives only in memory.
 */
public interface InMemoryResource extends PhysicalResource
{
}
