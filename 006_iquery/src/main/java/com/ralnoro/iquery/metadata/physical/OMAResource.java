package com.ralnoro.iquery.metadata.physical;

/**
 * A physical resource backed by an object of the metadata repository.
 */
public interface OMAResource extends PhysicalResource
{
}
