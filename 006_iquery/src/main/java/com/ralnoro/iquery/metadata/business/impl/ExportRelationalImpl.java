package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportProperties;
import com.ralnoro.iquery.metadata.business.ExportSelectionMetadata;
import com.ralnoro.iquery.metadata.business.ExportType;

/**
 * Export for relational data selections (ExportUtilities picks ExportOlapImpl for models over a cube). The data uploaded is what the export selection itself
 * returns: its rows are summarized by the query unless the export asks for detail rows.
 */
public class ExportRelationalImpl extends ExportAbstract implements Export {

	public ExportRelationalImpl(
		BusinessModel businessModel,
		ExportType usage,
		ExportProperties... properties)
				throws MetadataException
	{
		super(businessModel, usage, properties);
	}

	@Override
	protected DataSelection newExportDataSelection(BusinessModel origBusinessModel)
			throws MetadataException
	{
		DataSelection exportDS = DataSelectionFactory.newDataSelection(origBusinessModel);
		exportDS.setID("ExportRelationalDS");
		exportDS.setLabel("Export Relational DS");
		// The export returns the rows of the selection it exports: it takes that selection's filters.
		if (origBusinessModel instanceof DataSelection) {
			exportDS.setFilters(((DataSelection) origBusinessModel).getFilters());
		}
		return exportDS;
	}

	@Override
	protected void buildUploadDataSelection() throws MetadataException {
		// The export selection is uploaded as it is; aggregate exports upload summarized rows.
		setPreSummarized(!isAllDetail() && !isDetailWithFilters());
		setUploadDataSelection(getExportDataSelection());
	}

	@Override
	protected void buildExportMetadata() throws MetadataException {
		DataSelection exportDS = getExportDataSelection();
		ExportSelectionMetadata exportMD = ExportMetadataFactory.newExportMetadataRelational(exportDS);
		setExportMetadata(exportMD);
	}
}
