/*
 * Gives an export's data selection and finds its export objects: the data source for a table, or
 * any object by its unique name.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * The general metadata of an export.
 */
public interface ExportGeneralMetadata
{
    DataSelection getDataSelection();

    ExportDataSource getExportDataSource(DataSourceTable dataSource) throws MetadataException;

    ExportObject<?> getUniqueExportObject(String uniqueExportName) throws MetadataException;
}
