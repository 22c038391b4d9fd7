package com.ralnoro.iquery.metadata.business;

/**
 * A rule of a business model.
 */
public interface BusinessRule
    extends BusinessModelObject
{
}
