package com.ralnoro.iquery.metadata.business;

/**
 * What an export writes.
 */
public enum ExportProperties
{
    FULL_EXPORT, TABLE_ONLY, VIEW_ONLY, ALL_DETAIL, DETAIL_WITH_FILTERS, AGGREGATE;
}
