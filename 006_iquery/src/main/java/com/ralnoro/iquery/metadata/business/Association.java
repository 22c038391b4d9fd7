package com.ralnoro.iquery.metadata.business;

/**
 * An association between data items.
 */
public interface Association
{
    AssociationType getAssociationType();

    AssociationItem getTargetItem();
}
