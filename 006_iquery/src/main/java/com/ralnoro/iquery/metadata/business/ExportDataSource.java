/*
 * An export object wrapping a DataSource that tests whether it contains a qualified column and
 * gives its SAS libname statement and its full and short table names.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A data source of an export.
 */
public interface ExportDataSource
    extends ExportObject<DataSource>
{
    boolean containsColumn(QualifiedColumn column) throws MetadataException;

    String getSASLibnameStatement(boolean withOptions) throws MetadataException;

    String getSASTableNameFullyQualified() throws MetadataException;

    String getSASTableNameShort() throws MetadataException;
}
