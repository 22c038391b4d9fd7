package com.ralnoro.iquery.metadata.business;

/**
 * The selection metadata of an export.
 */
public interface ExportSelectionMetadata
{
}
