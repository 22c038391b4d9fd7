package com.ralnoro.iquery.metadata.business;

/**
 * A filter of an export.
 */
public interface ExportFilter
{
}
