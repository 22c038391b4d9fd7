/*
 * Declares a business rule that lists the associations of a data item at a given level, finds the
 * associations based on an item, removes one, and names a default association type.
 */
package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * The matrix of associations between data items.
 */
public interface AssociationMatrix
    extends BusinessRule
{
    AssociationType getDefaultMeasureToMeasureType();

    List<Association> getAssociations(DataItem item, AssociationLevel level);

    List<Association> getAssociationsBasedOn(AssociationItem item);

    void removeAssociation(Association association);
}
