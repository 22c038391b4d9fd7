/*
 * Extends the general metadata with what a selection uses: its structure of data, the export data
 * sources it draws on and its groups of export columns.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;

import java.util.List;

/**
 * The selection metadata of an export.
 */
public interface ExportSelectionMetadata
    extends ExportGeneralMetadata
{
    StructureOfData getStructureOfData() throws MetadataException;

    List<ExportDataSource> getExportDataSourcesUsed() throws MetadataException;

    List<ExportColumnGroup> getExportColumnGroups() throws MetadataException;
}
