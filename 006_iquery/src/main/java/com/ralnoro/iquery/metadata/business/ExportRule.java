package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A rule of an export.
 */
public interface ExportRule
    extends BusinessRule
{
    Export getExport();

    void setExport(Export export) throws MetadataException;
}
