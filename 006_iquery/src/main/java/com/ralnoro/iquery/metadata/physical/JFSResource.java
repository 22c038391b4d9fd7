package com.ralnoro.iquery.metadata.physical;

/**
 * A physical resource kept in the repository file store.
 */
public interface JFSResource extends PhysicalResource
{
}
