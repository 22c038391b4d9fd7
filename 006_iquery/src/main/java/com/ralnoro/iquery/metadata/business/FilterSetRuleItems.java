package com.ralnoro.iquery.metadata.business;

/**
 * The rule items of a filter set.
 */
public interface FilterSetRuleItems
{
}
