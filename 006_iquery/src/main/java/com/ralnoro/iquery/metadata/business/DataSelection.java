/*
 * Declares a data selection that is both a business model and a business query and sits in a
 * parent chain reached through getParentDataSelection.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A selection of data from an information map.
 */
public interface DataSelection
    extends BusinessModel, BusinessQuery
{
    DataSelection copy() throws MetadataException;

    void dispose();

    DataSelection getParentDataSelection();

    void initialize(BusinessModel parent);

    /**
     * Returns the inserted LookThroughDataSelection, the type removeChildAndCollapse takes back;
     * the list argument is raw, so its element type is not checked.
     */
    LookThroughDataSelection insertNewChild(List validActionsForUnsatisfiedSteps) throws MetadataException;

    void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException;
}
