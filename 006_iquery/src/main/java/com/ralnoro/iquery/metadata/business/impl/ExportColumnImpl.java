/*
 * Exposes one result item as one exported column. Label and usage are read from the item on every
 * call, while the pre-aggregated flag is read once when the column is made and then kept.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.ExportColumn;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportObjectFactoryInterface;

/**
 * The export object of a result item: one column of the exported data.
 */
class ExportColumnImpl extends ExportObjectAbstract<DataItem, ExportColumn> implements ExportColumn {

    /** Whether the item's own expression aggregates, so its values arrive aggregated. */
    private final boolean _preAggregated;

    ExportColumnImpl(DataItem objectToExport, String uniqueExportName,
            ExportObjectFactoryInterface<DataItem, ExportColumn> factory, ExportGeneralMetadata exportMetadata)
            throws MetadataException {
        super(objectToExport, uniqueExportName, factory, exportMetadata);
        // Read once here, so isPreAggregated reports the item's state when the column was built,
        // not its state when the method is called.
        _preAggregated = objectToExport.containsUserTypedAggregation();
    }

    @Override
    public String getLabel() {
        // Delegates to the item each time, unlike the pre-aggregated flag.
        return getUnderlyingObject().getLabel();
    }

    @Override
    public DataItemActionType getUsage() {
        return getUnderlyingObject().getUsage();
    }

    @Override
    public boolean isPreAggregated() {
        return _preAggregated;
    }
}
