package com.ralnoro.iquery.metadata.business;

/**
 * A cascade of filters.
 */
public class FilterCascade
{
}
