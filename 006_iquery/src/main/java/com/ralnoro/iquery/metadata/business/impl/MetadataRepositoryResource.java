package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;

/**
 * An external resource of a model that lives in the metadata repository (server, library, table,
 * column, cube, ...). It is written into the model's external resources and, when the model is
 * read, resolved again against the metadata server through its constraining resource and its
 * search string.
 */
public interface MetadataRepositoryResource extends ModelItem {

    /** @return the repository resource this one is found within (its library, table, ...), or null. */
    MetadataRepositoryResource getConstrainingResource() throws MetadataException;

    /** @return the name of the relationship under which this resource is written below its constrainer. */
    String getRelationshipNameFromKnownConstrainer();

    /** Copies the properties of the unresolved resource read from a model from sourceResource. */
    void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException;

    /** @return the search expression that finds this resource in the repository. */
    String getSearchString() throws MetadataException;

    /** @return the repository type of the resource. */
    String getType();

    String getLabel();

    String getIdentityString();

    boolean isUnresolved();

    boolean duplicatesFoundDuringResolution();

    void setDuplicatesFoundDuringResolution(boolean duplicatesFound);

    boolean getV2ResourceResolutionRelationshipsApply();

    void setV2ResourceResolutionRelationshipsApply(boolean value);
}
