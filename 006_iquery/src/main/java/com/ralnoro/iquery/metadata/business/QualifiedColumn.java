/*
 * Declares a column bound to a data source, combining the physical column contract with that of a
 * business model resource; most lookups of names, lengths, types, keys and related resources
 * declare MetadataException. getColumn gives the underlying column, while getDataSource and
 * getOwningTable reach the data source table and the owning table.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

/**
 * A column qualified by its data source.
 */
public interface QualifiedColumn
    extends Column, BusinessModelResource
{
    Column getColumn();

    DataSourceTable getDataSource() throws MetadataException;

    /**
     * Name, length and type come in DBMS and SAS forms, each with its own getter.
     */
    int getDbmsLength() throws MetadataException;

    String getDbmsName() throws MetadataException;

    int getExpressionType();

    Table getOwningTable() throws MetadataException;

    String getSasFormat() throws MetadataException;

    int getSasLength() throws MetadataException;

    String getSasName() throws MetadataException;

    String getSasType() throws MetadataException;

    boolean isForeignKey() throws MetadataException;

    boolean isUniqueKey() throws MetadataException;

    /**
     * Two replaceResource overloads exist; this one adds a recursive flag that the three-argument
     * one below omits.
     */
    void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException;

    /**
     * The unresolved adder and setters take physical resources, and getChildResources filters
     * children by ExternalResourceType.
     */
    void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException;

    List<PhysicalResource> getChildResources(ExternalResourceType type) throws MetadataException;

    int getDbmsType() throws MetadataException;

    String getDescription();

    List<Key> getKeys() throws MetadataException;

    <T extends Key> List<T> getKeys(Class<T> type) throws MetadataException;

    PhysicalResource getParentResource() throws MetadataException;

    ExternalResourceType getResourceType();

    String getSearchString() throws MetadataException;

    String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException;

    /**
     * hasChildResources and hasParentResource declare no exception, unlike getChildResources and
     * getParentResource.
     */
    boolean hasChildResources();

    boolean hasParentResource();

    boolean isIndex() throws MetadataException;

    /**
     * Takes any physical resource, not only a qualified column.
     */
    boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException;

    boolean isPrimaryKey() throws MetadataException;

    void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model) throws MetadataException;

    void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException;

    void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException;
}
