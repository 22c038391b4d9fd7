/*
 * Declares the query step that filters. On top of the resource lookup of a step it adds an integer
 * action type, a label that may be set for one locale, and replacing one business model resource
 * with another across the step, with or without recursion.
 */
package com.ralnoro.iquery.metadata.business.step;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;

import java.util.Locale;

/**
 * A step that filters.
 */
public interface StepFilterInterface
    extends StepInterface
{
    int getActionType();

    void setActionType(int inActionType);

    String getLabel();

    String getLabel(Locale locale);

    void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
            BusinessModel model) throws MetadataException;

    /**
     * The extra flag chooses whether the items the step is made of are searched as well as the
     * step itself.
     */
    void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
            BusinessModel model, boolean recursive) throws MetadataException;

    void setLabel(String label);

    void setLabel(String label, Locale locale);
}
