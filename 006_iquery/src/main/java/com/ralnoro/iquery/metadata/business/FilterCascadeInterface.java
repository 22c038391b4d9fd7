package com.ralnoro.iquery.metadata.business;

/**
 * A filter cascade.
 */
public interface FilterCascadeInterface
{
}
