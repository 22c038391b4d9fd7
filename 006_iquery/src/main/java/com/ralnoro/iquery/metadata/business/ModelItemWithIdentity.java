package com.ralnoro.iquery.metadata.business;

/**
 * A model item with an identity.
 */
public interface ModelItemWithIdentity
    extends ModelItem
{
    String getIdentityString();
}
