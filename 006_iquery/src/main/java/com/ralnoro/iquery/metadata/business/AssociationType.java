package com.ralnoro.iquery.metadata.business;

/**
 * The kind of an association.
 */
public enum AssociationType
{
    DEPENDENT;
}
