/*
 * Extends OLAP metadata with what an upload of export data uses: data sources, joins, columns,
 * column groups and filters, plus the qualified columns that hierarchies use, grouped by data
 * source. It also tells whether the data is pre-summarized and whether it forms a star schema.
 * Getters give the pre-summarized columns and group-by columns and the star's fact and dimension
 * sources.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The metadata of uploaded export data.
 */
public interface ExportUploadMetadata
    extends ExportOlapMetadata
{
    List<ExportDataSource> getUploadDataSourcesUsed() throws MetadataException;

    List<ExportJoin> getUploadJoinsUsed() throws MetadataException;

    /**
     * Overloads the inherited lookup by table with one keyed by DataSource that takes creation
     * options.
     */
    ExportDataSource getExportDataSource(DataSource dataSource, Object... createOptions) throws MetadataException;

    List<ExportColumn> getPreSummarizedColumns() throws MetadataException;

    List<ExportColumn> getPreSummarizedGroupByColumns() throws MetadataException;

    List<ExportDataSource> getStarDimDataSources() throws MetadataException;

    ExportDataSource getStarFactDataSource() throws MetadataException;

    ExportColumn getUploadColumn(DataItem underlyingDataItem) throws MetadataException;

    List<ExportColumnGroup> getUploadColumnGroups() throws MetadataException;

    List<ExportColumn> getUploadColumnsUsed() throws MetadataException;

    Map<ExportDataSource, Set<QualifiedColumn>> getUploadColumnsUsedByHierarchies() throws MetadataException;

    List<ExportFilter> getUploadFiltersUsed() throws MetadataException;

    boolean isPreSummarizedData() throws MetadataException;

    boolean isStarSchema() throws MetadataException;
}
