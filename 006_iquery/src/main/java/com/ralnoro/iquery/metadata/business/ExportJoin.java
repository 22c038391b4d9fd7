/*
 * An export object wrapping a Join, giving the export data sources at each end and the column
 * pairs that join them.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A join of an export.
 */
public interface ExportJoin
    extends ExportObject<Join>
{
    ExportDataSource getFromTable() throws MetadataException;

    List<ExportJoinColumnPair> getJoinColumnPairs() throws MetadataException;

    ExportDataSource getToTable() throws MetadataException;
}
