/*
 * Extends selection metadata with OLAP views: the export columns available, and the available
 * hierarchies and levels among those named by unique name.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;

import java.util.List;

/**
 * The OLAP metadata of an export.
 */
public interface ExportOlapMetadata
    extends ExportSelectionMetadata
{
    List<ExportColumn> getExportColumnsAvailable() throws MetadataException;

    List<Hierarchy> getAvailableHierarchies(List<String> hierarchyUniqueNames) throws MetadataException;

    /**
     * Levels also take qualifier objects, passed as varargs after the names.
     */
    List<Level> getAvailableLevels(List<String> levelUniqueNames, Object... qualifiers) throws MetadataException;
}
