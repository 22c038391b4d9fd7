package com.ralnoro.iquery.metadata.business;

/**
 * An object of an export.
 */
public interface ExportObject<U>
{
    String getLabel();

    U getUnderlyingObject();
}
