package com.ralnoro.iquery.metadata.physical;

/**
 * A stored process.
 */
public interface StoredProcess extends PhysicalResource
{
}
