/*
 * Declares a data item that points at a base item and may override its properties one by one. For
 * most properties there is an isXModified query and a resetX method, a pair a caller can use to
 * detect and drop an override.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A data item that refers to another.
 */
public interface DataItemReference
    extends DataItem
{
    /**
     * Returns a DataItem, and since a reference is also a DataItem, the base can itself be a
     * reference.
     */
    DataItem getBaseDataItem();

    boolean isAggregationTypeModified();

    boolean isExtendedAttributesModified();

    boolean isDescriptionModified();

    /**
     * Plural forms exist beside the singular ones for both descriptions and labels, each with its
     * own modified flag and reset.
     */
    boolean isDescriptionsModified();

    boolean isEquivalentToParent();

    boolean isExtendedTypeModified();

    boolean isFormatModified();

    boolean isFormattingForcedModified();

    boolean isGroupFormattingModified();

    boolean isLabelModified();

    boolean isLabelsModified();

    boolean isLookupTypeModified();

    boolean isMemberPropertiesModified();

    boolean isSortCriteriaModified();

    boolean isSortDirectionModified();

    boolean isSortFormattingModified();

    boolean isStartingLevelModified();

    boolean isStartingLevelNameModified();

    boolean isUsageModified();

    void resetAggregationType() throws MetadataException;

    void resetDescription() throws MetadataException;

    void resetDescriptions() throws MetadataException;

    void resetExtendedAttributes() throws MetadataException;

    void resetExtendedType() throws MetadataException;

    void resetFormat() throws MetadataException;

    /**
     * The one reset here that declares no MetadataException.
     */
    void resetFormattingForced();

    void resetGroupFormatting() throws MetadataException;

    void resetLabel() throws MetadataException;

    void resetLabels() throws MetadataException;

    void resetLookupType() throws MetadataException;

    void resetMemberProperties() throws MetadataException;

    void resetSortCriteria() throws MetadataException;

    void resetSortDirection() throws MetadataException;

    void resetSortFormatting() throws MetadataException;

    void resetStartingLevel() throws MetadataException;

    void resetStartingLevelName() throws MetadataException;

    void resetUsage() throws MetadataException;

    /**
     * Setter paired with isEquivalentToParent; unlike the resets, it declares no checked
     * exception.
     */
    void setIsEquivalentToParent(boolean equiv);

    void setLookupType(Lookup lookupType) throws MetadataException;

    String toDebugString();
}
