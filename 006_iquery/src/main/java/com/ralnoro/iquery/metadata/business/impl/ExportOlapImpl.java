/*
 * Builds OLAP-specific export metadata and the upload data selection for a business model with an
 * OLAP structure, rejecting any other model. While the export data selection is filled, category
 * items are placed on rows, all other items on columns, and only the first hierarchy item seen for
 * each dimension is kept. Format-code, base-format, upload-metadata and upload-selection building
 * all share one temporary cube processor held in a field. If the field is null, the method opens a
 * processor for the selection's first cube, delegates, then closes it and resets the field in a
 * finally block. If a processor is already set, by setCubeProcessor or by an outer call, it is
 * reused and left open.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportProperties;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportSelectionMetadata;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ExportOlapImpl extends ExportAbstract implements Export {

	/**
	 * Handle to an {@link ExportCubeProcessor} used temporarily during the pre-processing for an
	 * export (e.g. while building the metadata for the export data selection).<br>
	 * This should be <code>null</code> unless set temporarily during processing.<br> 
	 */
	private ExportCubeProcessor _tmpCubeProcessor = null;
	
	public ExportOlapImpl(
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
		// The structure is checked before the selection is created, so a relational model fails
		// here with a MetadataException and no selection is built.
		boolean isOlap = origBusinessModel.getStructure().isOLAP();
		if (!isOlap) {
			throw new MetadataException(getMsgInvalidUseOfExportOlapForRelationalDS());
		}
		DataSelection exportDS = DataSelectionFactory.newDataSelection(origBusinessModel);
		// Each call returns a new selection, and every one carries this same fixed ID and label.
		exportDS.setID("ExportOlapDS");
		exportDS.setLabel("Export OLAP DS");
		return exportDS;
	}

	@Override
	protected void addRefToSelectedItems(
			DataSelection dataSelection, 
			DataItem itemRef, 
			Role role,
			Set<String> alreadyAdded) throws MetadataException 
	{
		//=> so far we only handle Hierarchies specially
		Role newRole = Role.COLUMN;

		// The role argument is ignored: a category-usage item becomes ROW, and every other usage,
		// measures included, becomes COLUMN.
		if (itemRef.getUsage().equals(DataItemActionType.USAGE_CATEGORY)) {
			newRole = Role.ROW;
		}
		StructureOfDataItem structure = itemRef.getStructure(); 

		//--- only one hierarchy per dimension is added ---
		if (structure != null && 
			structure.equals(StructureOfDataItem.STRUCTURE_HIERARCHY)) {
			
			// Get the hierarchy behind the DataItem's expression
			ExpressionInterface olapExpr = itemRef.getExpression();
			Hierarchy hier = null;
			// The expression either wraps a hierarchy or is cast to Hierarchy directly; other
			// expression types fail at the cast.
			if (olapExpr instanceof OLAPResourceAwareStringExpression) {
				hier = ((OLAPResourceAwareStringExpression)olapExpr).getHierarchy();
			}
			else {
				hier = (Hierarchy)olapExpr;
			}
			Dimension dim = hier.getOwningDimension();
			String dimUniqueName = dim.getUniqueName();
			// The shared set is keyed by dimension unique name. For example, if two hierarchies of
			// one dimension arrive, the first is added and recorded, and the second is skipped.
			if (!alreadyAdded.contains(dimUniqueName)) {
				super.addRefToSelectedItems(dataSelection, itemRef, newRole, alreadyAdded);
				alreadyAdded.add(dimUniqueName);
			}
		}
		else {
			// Items without hierarchy structure are always forwarded, with the recomputed role.
			super.addRefToSelectedItems(dataSelection, itemRef, newRole, alreadyAdded);
		}
	}

	@Override
	protected String buildUdfFormatCode(boolean onlyReferencedResultItems)
			throws MetadataException, DataRetrievalException
	{
		// The processor is created only when none is active, closed in finally even if the build
		// throws, and reset to null so the next top-level call opens a fresh one. Nested calls
		// made while it is set see a non-null field and reuse it.
		if (_tmpCubeProcessor == null) {
			DataSelection exportDS = getExportDataSelection();
			DataSourceCube dataSourceCube = getDataSourceCube(exportDS);
			
			_tmpCubeProcessor = new ExportCubeProcessor(dataSourceCube);
			try {
				return super.buildUdfFormatCode(onlyReferencedResultItems);
			}
			finally {
				_tmpCubeProcessor.close();
				_tmpCubeProcessor = null;
			}
		}

		// An already active processor is reused here and not closed; whoever set it closes it.
		return super.buildUdfFormatCode(onlyReferencedResultItems);
	}
	
	

	@Override
	protected Set<String> getBaseFormatNames(
		boolean onlyReferencedResultItems, DataSelection uploadDS)
			throws MetadataException, DataRetrievalException
	{
		if (_tmpCubeProcessor == null) {
			DataSelection exportDS = getExportDataSelection();
			DataSourceCube dataSourceCube = getDataSourceCube(exportDS);
			
			_tmpCubeProcessor = new ExportCubeProcessor(dataSourceCube);
			try {
				// The processor is passed explicitly so the helper does not depend on the field.
				return _getBaseFormatNames(onlyReferencedResultItems, uploadDS, _tmpCubeProcessor);
			}
			finally {
				_tmpCubeProcessor.close();
				_tmpCubeProcessor = null;
			}
		}

		return _getBaseFormatNames(onlyReferencedResultItems, uploadDS, _tmpCubeProcessor);
	}

	protected Set<String> _getBaseFormatNames(
		boolean onlyReferencedResultItems, DataSelection uploadDS,
		ExportCubeProcessor ecp)
			throws MetadataException, DataRetrievalException
	{
		// The superclass result is extended in place with the cube's base formats.
		Set<String> baseFmtNames = super.getBaseFormatNames(onlyReferencedResultItems, uploadDS);
			
		// When exporting all formats, add the formats referenced by the cube
		// ecp is left open: whoever created or set it closes it.
		if (!onlyReferencedResultItems) {
			Set<String> cubeFormats;
			try {
				// Formats are read for the default language key only. Remote and metadata-server
				// failures are rethrown as DataRetrievalException.
				cubeFormats = ecp.getReferencedFormats(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY);
			}
			catch (RemoteException e) {
				throw new DataRetrievalException(e);
			}
			catch (MdException e) {
				throw new DataRetrievalException(e);
			}

			// The cube's format names are reduced to base names and merged. Because the result is
			// a set, a base that both sources name appears once.
			Set<String> cubeBases = getBaseFormatNames(cubeFormats);
			baseFmtNames.addAll(cubeBases);
		}
		
		return baseFmtNames;
	}

	
	@Override
	protected void buildUploadMetadata() throws MetadataException {
		/*
		 * we may always use the tmp cube processor
		 */
		if (_tmpCubeProcessor == null) {
			DataSelection exportDS = getExportDataSelection();
			DataSourceCube dataSourceCube = getDataSourceCube(exportDS);
			
			_tmpCubeProcessor = new ExportCubeProcessor(dataSourceCube);
			try {
				super.buildUploadMetadata();
			}
			finally {
				_tmpCubeProcessor.close();
				_tmpCubeProcessor = null;
			}
		}
		else {
			super.buildUploadMetadata();
		}

	}
	
	@Override
	protected void buildUploadDataSelection() throws MetadataException {
		/*
		 * we may always use the tmp cube processor
		 */
		if (_tmpCubeProcessor == null) {
			DataSelection exportDS = getExportDataSelection();
			DataSourceCube dataSourceCube = getDataSourceCube(exportDS);
			
			_tmpCubeProcessor = new ExportCubeProcessor(dataSourceCube);
			try {
				_buildUploadDataSelection(_tmpCubeProcessor);
			}
			finally {
				_tmpCubeProcessor.close();
				_tmpCubeProcessor = null;
			}
		}
		else {
			_buildUploadDataSelection(_tmpCubeProcessor);
		}
	}

	private void _buildUploadDataSelection(ExportCubeProcessor cubeProcessor) throws MetadataException {
		// Both export options are read before the builder runs and are passed unchanged to
		// newDataSelection.
		boolean ignoreReachThruTable = getIgnoreReachThruTable();
		boolean includeAllColumns = getIncludeAllColumns();

		DataSelection exportDS = getExportDataSelection();

		//--- get the property from the selection
		DataSourceCube dataSourceCube = getDataSourceCube(exportDS);
		SessionContextInterface session = exportDS.getSession();
		IntelligentQueryMetadataServiceInterface service = exportDS.getMetadataService();
		Locale computationLocale = LocaleUtilities.getDefaultComputationalLocale(exportDS);

		OlapSchema owningOlapSchema = dataSourceCube.getCube().getOwningOlapSchema();
		
		// All logical servers of the cube's owning schema are loaded before the builder is
		// created.
		ExportCubeProcessor.ensureAllLogicalServersLoaded(owningOlapSchema);
		
		DataSelection uploadDS = null;
		boolean usePreSummarized = false;

		// The builder is closed in finally even if building fails. The pre-summarized flag is read
		// from it before closing.
		ExportCubeDataDsBuilder dsBuilder = new ExportCubeDataDsBuilder(session, service, dataSourceCube);
		try {
			dsBuilder.setExportCubeProcessor(cubeProcessor);
			uploadDS = dsBuilder.newDataSelection(computationLocale, ignoreReachThruTable, includeAllColumns);
			usePreSummarized = dsBuilder.usePreSummarized();
		}
		finally {
			dsBuilder.close();
		}

		//--- set the export rule for the upload DS
		List<ExportRule> exportRules = exportDS.getEffectiveRules(ExportRule.class);
		// Only the first effective ExportRule counts. When one exists, the upload selection gets a
		// new rule bound to this export, not a copy of the original rule.
		ExportRule exportRule = exportRules.isEmpty() ? null : exportRules.get(0);
		if (exportRule != null) {
			BusinessModel businessModel = uploadDS.getBusinessModel();
			// The cast requires the upload selection's model to be an AbstractBusinessModel.
			ExportRuleImpl newRule = new ExportRuleImpl((AbstractBusinessModel)businessModel);
			newRule.setExport(this);
			uploadDS.addBusinessRule(newRule);
		}

		//--- set the upload DS and the pre-summarized indicator
		setPreSummarized(usePreSummarized);
		setUploadDataSelection(uploadDS);
	}


	@Override
	protected void buildExportMetadata() throws MetadataException {
		DataSelection exportDS = getExportDataSelection();
		// Export metadata is derived from the export selection alone and needs no cube processor.
		ExportSelectionMetadata exportMD = ExportMetadataFactory.newExportMetadataOlap(exportDS);
		setExportMetadata(exportMD);
	}


	//--- ensure that there's a cube in the original selection
	private DataSourceCube getDataSourceCube(DataSelection exportDS) throws MetadataException {
		
		// Only the first cube found is used. An empty result raises a MetadataException instead of
		// returning null.
		List<DataSourceCube> dsCubes = exportDS.getObjects(true, DataSourceCube.class);
		if (dsCubes.isEmpty()) {
			throw new MetadataException(getMsgNoCubeInDataSelection());
		}
		DataSourceCube dataSourceCube = dsCubes.get(0);
		return dataSourceCube;
	}

	private MessageFormatter getMsgNoCubeInDataSelection() {
		return IQMetadataResourceBundle.getMessageFormatter("ExportOlap.NoCubeInDataSelection.fmt.txt");
	}

	private static MessageFormatter getMsgInvalidUseOfExportOlapForRelationalDS() {
		return IQMetadataResourceBundle.getMessageFormatter("ExportOlap.NoCubeInDataSelection.fmt.txt");
	}


	/**
	 * Outside the processing methods this returns null unless a processor was set from outside.
	 */
	public ExportCubeProcessor getCubeProcessor() {
		return _tmpCubeProcessor;
	}


	/**
	 * A processor set here is reused by every build method without being closed, so the caller
	 * owns closing it and clearing it with null.
	 */
	public void setCubeProcessor(ExportCubeProcessor tmpCubeProcessor) {
		_tmpCubeProcessor = tmpCubeProcessor;
	}

}
