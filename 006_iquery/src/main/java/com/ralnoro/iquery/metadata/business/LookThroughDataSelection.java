/*
 * Declares a data selection that can report, property by property, whether it differs from what it
 * looks through, and reset that property; each is...Modified query pairs with a reset call, and
 * the resets may throw MetadataException.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.prompts.PromptValuesInterface;

/**
 * A data selection that looks through another.
 */
public interface LookThroughDataSelection
    extends DataSelection
{
    boolean areFiltersModified();

    boolean areGroupsModified();

    EntityInterface getNonInheritedEntity();

    /**
     * Gets prompt values through a cache of effective objects; the boolean overload below instead
     * takes a recursive flag.
     */
    PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectsCache);

    PromptValuesInterface getPromptValues(boolean recursive);

    boolean isEmptyDataFormatModified();

    /**
     * Checks one query property; resetQueryProperty takes the same argument.
     */
    boolean isQueryPropertyModified(BusinessQueryProperty prop);

    boolean isSolveOrderPrecedenceModified();

    boolean isSortOrderPrecedenceModified();

    boolean isTotalModeModified();

    void resetEmptyDataFormat() throws MetadataException;

    void resetFilters() throws MetadataException;

    void resetGroups() throws MetadataException;

    void resetQueryProperty(BusinessQueryProperty prop) throws MetadataException;

    void resetSolveOrderPrecedence() throws MetadataException;

    void resetSortOrderPrecedence() throws MetadataException;

    void resetTotalMode() throws MetadataException;
}
