package com.ralnoro.iquery.metadata.business;

/**
 * The matrix of associations between data items.
 */
public interface AssociationMatrix
{
}
