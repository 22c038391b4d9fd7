package com.ralnoro.iquery.metadata.business;

/**
 * A filter whose prompts may cascade.
 */
public interface CascadableFilter
    extends ModelItem
{
}
