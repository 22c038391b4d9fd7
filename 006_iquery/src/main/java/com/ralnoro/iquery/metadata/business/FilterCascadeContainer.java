package com.ralnoro.iquery.metadata.business;

/**
 * Holds filter cascades.
 */
public interface FilterCascadeContainer
{
}
