package com.ralnoro.iquery.metadata.business;

/**
 * A column of an export.
 */
public interface ExportColumn
    extends ExportObject<DataItem>
{
    DataItemActionType getUsage();

    boolean isPreAggregated();
}
