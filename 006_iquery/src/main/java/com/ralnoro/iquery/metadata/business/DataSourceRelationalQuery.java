/*
 * Declares a table data source backed by a BusinessQuery, with its keys, relational schema, used
 * and unused physical columns, column management and in-memory aggregation setting.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * A data source over a relational query.
 */
public interface DataSourceRelationalQuery
    extends DataSourceTable
{
    List<AccessPath> getAccessPaths();

    BusinessQuery getBusinessQuery();

    String getDataSetOptionsAsString() throws MetadataException;

    List<Key> getKeys() throws MetadataException;

    <T extends Key> List<T> getKeys(Class<T> type) throws MetadataException;

    RelationalSchema getRelationalSchema() throws MetadataException;

    List<Column> getUnusedPhysicalColumns() throws MetadataException;

    List<Column> getUsedPhysicalColumns() throws MetadataException;

    /**
     * Has the signature of PropertyChangeListener.propertyChange, taking a java.beans
     * PropertyChangeEvent, although this interface does not extend that listener.
     */
    void propertyChange(PropertyChangeEvent event);

    void setAccessPath(AccessPath path) throws MetadataException;

    void setBusinessQuery(BusinessQuery businessQuery) throws MetadataException;

    /**
     * Returns ColumnManagerResults, whose added and removed columns come as raw Collections, so
     * callers must cast their elements.
     */
    ColumnManager.ColumnManagerResults setColumnMgr(ColumnManager mgmt) throws MetadataException;

    void setColumnsAreManaged(boolean doManage) throws MetadataException;

    /**
     * Takes one of USE_METADATA_SETTING, AGGREGATE or DETAIL; the matching getter is
     * getAggregateIMLEData in DataSourceTable.
     */
    void setAggregateIMLEData(DataSourceTable.IMLETableAggregation aggreggate) throws MetadataException;

    boolean isCompatibleWith(DataSource ds);

    boolean isOrphaned();
}
