package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A group of columns of an export.
 */
public interface ExportColumnGroup
    extends ExportObject<Object>
{
    /**
     * The kinds of column group.
     */
    enum ExportGroupType
    {
        HIERARCHY
    }

    List<ExportColumn> getColumns() throws MetadataException;

    ExportGroupType getGroupType();
}
