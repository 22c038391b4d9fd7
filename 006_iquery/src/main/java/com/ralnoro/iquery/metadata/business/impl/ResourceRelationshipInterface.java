package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

/**
 * A resource that knows its place in the tree of external resources (server, schema or
 * library, table, column, ...): its type, its parent and its children. Unresolved resources read
 * from a model are linked into this tree before they are resolved against the metadata server.
 */
public interface ResourceRelationshipInterface {

    /** @return the kind of external resource this is. */
    ExternalResourceType getResourceType();

    /** @return the resource that contains this one, or null. */
    PhysicalResource getParentResource() throws MetadataException;

    /** @return the contained resources of the type (all of them if type is null). */
    List getChildResources(ExternalResourceType type) throws MetadataException;

    /** Notes a contained resource while this one is unresolved. */
    void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException;

    /** Notes the containing resource while this one is unresolved. */
    void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException;

    /** Copies onto this unresolved resource the identifying properties of sourceResource. */
    void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException;

    boolean hasParentResource();

    boolean hasChildResources();

    /** @return the search expression that finds this resource in the repository. */
    String getSearchString() throws MetadataException;

    /**
     * @return the search expression, relative to a resource of usingType, that finds the
     *         resources of usingType which use this one.
     */
    String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException;

    /** @return true if res stands for the same physical resource as this one. */
    boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException;
}
