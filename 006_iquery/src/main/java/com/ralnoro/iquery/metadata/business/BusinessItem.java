package com.ralnoro.iquery.metadata.business;

/**
 * An item of a business model.
 */
public interface BusinessItem
    extends BusinessModelObject, LocalizableModelObject
{
}
