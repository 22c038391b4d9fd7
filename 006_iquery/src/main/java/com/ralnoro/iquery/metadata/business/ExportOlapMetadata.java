package com.ralnoro.iquery.metadata.business;

/**
 * The OLAP metadata of an export.
 */
public interface ExportOlapMetadata
{
}
