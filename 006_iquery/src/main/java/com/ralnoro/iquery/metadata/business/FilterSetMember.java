package com.ralnoro.iquery.metadata.business;

/**
 * A member of a filter set.
 */
public interface FilterSetMember
{
}
