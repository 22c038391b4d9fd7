package com.ralnoro.iquery.metadata.business;

/**
 * A rule of a filter cascade.
 */
public interface FilterCascadeRule
    extends BusinessRule, FilterCascadeInterface
{
}
