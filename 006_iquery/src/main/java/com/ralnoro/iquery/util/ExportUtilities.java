package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportProperties;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.ExportOlapImpl;
import com.ralnoro.iquery.metadata.business.impl.ExportRelationalImpl;
import com.ralnoro.iquery.metadata.business.impl.ExportRuleImpl;

/**
 * Builds the objects of an export (the export itself and the business rule that carries it) for a
 * business model, as {@link BusinessModel#newExportRule} needs them.
 */
public final class ExportUtilities {

    private ExportUtilities() {
    }

    /**
     * Creates the export of a model's data: an OLAP export for a model over a cube, a relational
     * export otherwise.
     *
     * @param model the business model (information map or data selection) whose data is exported
     * @param usage where the export goes
     * @param properties what the export writes; defaults are filled in by the export
     * @return the new export
     * @throws MetadataException if the structure of the model cannot be determined
     */
    public static Export newExport(BusinessModel model, ExportType usage, ExportProperties... properties)
            throws MetadataException {
        if (model.getStructure().isOLAP()) {
            return new ExportOlapImpl(model, usage, properties);
        }
        return new ExportRelationalImpl(model, usage, properties);
    }

    /**
     * Creates an export rule for the model, without an export yet.
     */
    public static ExportRule newExportRuleObject(AbstractBusinessModel model) {
        return new ExportRuleImpl(model);
    }
}
