package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ExportColumn;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportHierarchy;
import com.ralnoro.iquery.metadata.business.ExportLevel;
import com.ralnoro.iquery.metadata.business.ExportObjectFactoryInterface;
import com.ralnoro.iquery.metadata.physical.Level;

/**
 * The export object of a cube level, with the export hierarchy that owns it and the export column
 * that carries its members (either may be null when the level has none).
 */
class ExportLevelImpl extends ExportObjectAbstract<Level, ExportLevel> implements ExportLevel {

    private final ExportHierarchy _owningExportHierarchy;
    private final ExportColumn _exportColumn;

    ExportLevelImpl(Level objectToExport, String uniqueExportName, ExportObjectFactoryInterface<Level, ExportLevel> factory,
            ExportGeneralMetadata exportMetadata, ExportHierarchy owningExportHierarchy, ExportColumn exportColumn)
            throws MetadataException {
        super(objectToExport, uniqueExportName, factory, exportMetadata);
        _owningExportHierarchy = owningExportHierarchy;
        _exportColumn = exportColumn;
    }

    @Override
    public String toString() {
        // i18N not needed; used in log messages.
        return super.toString() + "(" + _owningExportHierarchy + ", " + _exportColumn + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
