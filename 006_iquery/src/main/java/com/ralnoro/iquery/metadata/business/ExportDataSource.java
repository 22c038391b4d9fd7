package com.ralnoro.iquery.metadata.business;

/**
 * A data source of an export.
 */
public interface ExportDataSource
{
}
