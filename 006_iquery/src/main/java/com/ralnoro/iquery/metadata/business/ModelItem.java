package com.ralnoro.iquery.metadata.business;

/**
 * An item of a model.
 */
public interface ModelItem
    extends Base, UsabilityInterface
{
}
