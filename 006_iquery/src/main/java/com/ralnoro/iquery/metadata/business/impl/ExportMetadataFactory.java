package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExportSelectionMetadata;
import com.ralnoro.iquery.metadata.business.ExportUploadMetadata;

/**
 * Makes the metadata of an export: of the export data selection (OLAP or relational) and of the
 * data uploaded.
 */
final class ExportMetadataFactory
{
    private ExportMetadataFactory()
    {
    }

    /**
     * @return the metadata of an export data selection over a cube
     */
    static ExportSelectionMetadata newExportMetadataOlap(DataSelection exportDataSelection) throws MetadataException
    {
        return new ExportMetadataSelection(exportDataSelection);
    }

    /**
     * @return the metadata of a relational export data selection
     */
    static ExportSelectionMetadata newExportMetadataRelational(DataSelection exportDataSelection) throws MetadataException
    {
        return new ExportMetadataSelection(exportDataSelection);
    }

    /**
     * @return the metadata of the uploaded data, reaching the export objects of the selection
     *         metadata
     */
    static ExportUploadMetadata newExportMetadataUploaded(DataSelection uploadDataSelection, boolean preSummarizedData,
            ExportSelectionMetadata metadataSelection) throws MetadataException
    {
        return new ExportMetadataUploadedImpl(uploadDataSelection, preSummarizedData, metadataSelection);
    }

    /**
     * The metadata of an export data selection: what ExportMetadataAbstract gives.
     */
    private static final class ExportMetadataSelection extends ExportMetadataAbstract
    {
        ExportMetadataSelection(DataSelection dataSelection) throws MetadataException
        {
            super(dataSelection);
        }
    }
}
