package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Column;

import java.util.Collection;
import java.util.List;

/**
 * Manages the columns of a data source table.
 */
public interface ColumnManager
{
    /**
     * The physical columns that setting a column manager added and removed.
     */
    interface ColumnManagerResults
    {
        Collection getAddedColumns();

        Collection getRemovedColumns();
    }

    DataSourceTable getDataSource();

    List getKeptColumns();

    List getOmittedColumns();

    void keep(Column column) throws MetadataException;
}
