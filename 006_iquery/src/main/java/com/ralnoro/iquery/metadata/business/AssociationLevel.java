package com.ralnoro.iquery.metadata.business;

/**
 * The level at which an association was defined.
 */
public enum AssociationLevel
{
    USER_SET;
}
