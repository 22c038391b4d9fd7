package com.ralnoro.iquery.metadata.business;

/**
 * One item of an association.
 */
public interface AssociationItem
{
}
