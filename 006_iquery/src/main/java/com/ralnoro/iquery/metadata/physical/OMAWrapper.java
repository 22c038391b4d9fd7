package com.ralnoro.iquery.metadata.physical;

/**
 * Wraps an object of the metadata repository.
 */
public interface OMAWrapper
{
}
