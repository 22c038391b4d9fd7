package com.ralnoro.iquery.metadata.business;

/**
 * The rules of a filter set.
 */
public interface FilterSetRules
{
}
