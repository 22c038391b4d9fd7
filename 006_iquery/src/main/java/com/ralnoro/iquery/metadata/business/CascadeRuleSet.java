package com.ralnoro.iquery.metadata.business;

/**
 * A set of cascade rules.
 */
public interface CascadeRuleSet
{
}
