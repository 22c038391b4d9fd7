package com.ralnoro.iquery.metadata.business;

/**
 * Options for writing a query.
 */
public enum QueryWriteOption
{
    SAVE_DRILLORDER;
}
