/*
 * Declares a localizable business model object of one of two group types that holds an ordered
 * list of model objects, can be asked whether it contains an object, and reports the groups it
 * contains.
 */
package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * A group of business model objects.
 */
public interface BusinessGroup
    extends BusinessModelObject, LocalizableModelObject
{
    /**
     * The kinds of group.
     */
    enum Type
    {
        GROUPED_MEASURES, ELASTIC_FILTER
    }

    boolean contains(BusinessModelObject businessModelObject,
        boolean recursive);

    List<BusinessGroup> getContainedGroups();

    List<BusinessModelObject> getItems();

    Type getType();

    void setItems(List<? extends BusinessModelObject> items);
}
