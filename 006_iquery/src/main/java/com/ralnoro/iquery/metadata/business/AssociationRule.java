package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A rule that associates data items.
 */
public interface AssociationRule
    extends BusinessRule
{
    void setAssociationMatrix(AssociationMatrix matrix) throws MetadataException;
}
