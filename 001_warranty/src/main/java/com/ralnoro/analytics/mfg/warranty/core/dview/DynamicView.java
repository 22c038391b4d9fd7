package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.LoadDataSourceIDsAndWarrantyTypesCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.ValidatedInputFields;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProductBuildOptionVariableTableMetadata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A class for carrying out low-level business functions involving the Dynamic View:
 * selecting and retrieving data sources, data types, data attributes, product
 * build options, warranty types, analysis types, and analysis options.
 * It is a package-internal helper class.
 */
public class DynamicView {
	protected Logger _logger = Logger.getLogger(DynamicView.class.getName());
	private SessionInfo _sessionInfo;

	/**
	 * Internal constructor.
	 * 
	 * @param si
	 *            session information, including sign-in ID
	 */
	DynamicView(SessionInfo si) {
		// This session is passed to every command this view creates.
		_sessionInfo = si;
	}

	/**
	 * Returns warranty types for all data source groups.
	 * 
	 * @return warranty types for all data source groups
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving the warranty types
	 */
	public List getWarrantyTypes() throws WarrantyException {
		// Warranty types are collected from every data source group, in group order.
		List groups = getDataSourceGroups();

		int nGroups = groups.size();
		// The set keeps the first occurrence of each warranty type and drops later duplicates by
		// equals/hashCode, e.g. groups typed A, B, A give [A, B]. The group count is only the
		// initial capacity. No groups give an empty list.
		LinkedHashSet wrtyTypes = new LinkedHashSet(nGroups);
		for (int i = 0; i < nGroups; i++) {
			DataSourceGroup group = (DataSourceGroup) groups.get(i);
			wrtyTypes.add(group.getWarrantyType());
		}

		// Copying into an ArrayList returns an indexed List in the set's first-seen order.
		return new ArrayList(wrtyTypes);
	}

	/**
	 * Returns all data source groups.
	 * 
	 * @return data source groups
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving the data source groups
	 */
	public List getDataSourceGroups() throws WarrantyException {
		// The caching flag is read on each call, so every fetch follows the metadata cache's
		// current state.
		FetchDataSourceGroupCommand cmd = new FetchDataSourceGroupCommand(_sessionInfo, MetadataCache.isCachingActive());
		return (List) cmd.execute();
	}

	/**
	 * Returns data sources belonging to the given data source group.
	 * 
	 * @param dataSourceGroup
	 *            a data source group
	 * 
	 * @return data sources belonging to the given data source group
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving the data sources
	 */
	public List getDataSources(DataSourceGroup dataSourceGroup) throws WarrantyException {
		FetchDataSourceCommand cmd = new FetchDataSourceCommand(_sessionInfo, dataSourceGroup,
				MetadataCache.isCachingActive());
		return (List) cmd.execute();
	}

	/**
	 * Returns all data sources and their groups.
	 * 
	 * @return all data sources and their groups
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving the data sources
	 */
	public List getDataSources() throws WarrantyException {
		FetchDataSourceCommand cmd = new FetchDataSourceCommand(_sessionInfo, MetadataCache.isCachingActive());
		return (List) cmd.execute();
	}

	/**
	 * Returns the data types for the given data source and data selection
	 * type.
	 * 
	 * @param dataSource
	 *            data source
	 * @param dsType
	 *            data selection type
	 * 
	 * @return data types
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving the data types
	 */
	public List getDataTypes(DataSource dataSource, DataSelectionType dsType) throws WarrantyException {
		FetchDataTypeCommand cmd = new FetchDataTypeCommand(_sessionInfo, dataSource, dsType,
				MetadataCache.isCachingActive());
		List dataTypes = (List) cmd.execute();
		return dataTypes;
	}

	/**
	 * Returns data selection attributes for the given data type.
	 * 
	 * @param dataType
	 *            data type
	 * @param onlyThoseWithLookupTables
	 *            whether to return only data selection attributes with lookup tables
	 * @param includeDefaultValues
	 *            whether to include default field values or not
	 * @param forAdminWorkspace
	 *            whether to return items for administrative operations or not
	 * 
	 * @return data selection attributes for the given data type
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving the data selection
	 *             attributes
	 */
	public InputFieldHolder getDataSelectionAttributes(DataType dataType, boolean onlyThoseWithLookupTables,
			boolean includeDefaultValues, boolean forAdminWorkspace) throws WarrantyException {
		FetchMetaDataSelectionAttributesCommand cmd = new FetchMetaDataSelectionAttributesCommand(_sessionInfo,
				dataType, onlyThoseWithLookupTables, includeDefaultValues, forAdminWorkspace);
		return (InputFieldHolder) cmd.execute();
	}

	/**
	 * Updates default field values for data selection attributes.
	 * 
	 * @param dataType
	 *            data type specifying the context of the data selection
	 *            attributes
	 * @param attributes
	 *            data selection attributes to use for updating defaults
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in updating the default values
	 */
	public void updateDataSelectionAttributeDefaultValues(DataType dataType, List attributes) throws WarrantyException {
		UpdateDefaultValuesCommand cmd = new UpdateDefaultValuesCommand(_sessionInfo, dataType, attributes);
		cmd.execute();
	}

	/**
	 * Returns product build options according to the warranty type of the
	 * given product build option table metadata. This method returns an
	 * instance of the specialized <code>ProductBuildOption</code> subclass
	 * for each entry of the given production build option table row data.
	 * 
	 * @param pboVarTableMeta
	 *            product build option table metadata
	 * @param pboVarTableRows
	 *            product build option table rows
	 * 
	 * @return product build options for each row of the product build option
	 *         table data
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving the product build
	 *             options
	 */
	public List getProductBuildOptions(ProductBuildOptionVariableTableMetadata pboVarTableMeta, List pboVarTableRows)
			throws WarrantyException {
		FetchMetaProductBuildOptionsCommand cmd = new FetchMetaProductBuildOptionsCommand(_sessionInfo, pboVarTableMeta,
				pboVarTableRows);
		return (List) cmd.execute();
	}

	/**
	 * Returns analysis types for all Warranty Types.
	 * 
	 * @return analysis types
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving the analysis types
	 */
	public List getAnalysisTypes() throws WarrantyException {
		FetchAnalysisTypeCommand cmd = new FetchAnalysisTypeCommand(_sessionInfo);
		return (List) cmd.execute();
	}
	
    /**
     * Returns the analysis types available as children of the given analysis type chain.
     * 
     * @param sessionInfo session information (not used; the view's own session is used)
     * @param analTypeChain ordered list of the chain of parent analysis types
     * @param isMultiPointDrillTo whether drill-to or multiple point drill-to analysis types are requested
     * @return the analysis types
     * @throws WarrantyException if a problem occurred in retrieving the analysis types
     */
    public List getChildAnalysisTypes(SessionInfo sessionInfo, List analTypeChain, boolean isMultiPointDrillTo)
		throws WarrantyException
	{
		// analTypeChain and isMultiPointDrillTo are not used; all analysis types are returned
		FetchAnalysisTypeCommand cmd = new FetchAnalysisTypeCommand(_sessionInfo);
		return (List) cmd.execute();
    }

	/**
	 * Updates default field values for analysis options.
	 * 
	 * @param wrtyType
	 *            warranty type specifying the context of the analysis options
	 * @param analType
	 *            analysis type specifying the context of the analysis options
	 * @param options
	 *            analysis options to use for updating the defaults
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in updating the default field values
	 */
	public void updateAnalysisOptionDefaultValues(WarrantyType wrtyType, AnalysisType analType, List options)
			throws WarrantyException {
		UpdateDefaultValuesCommand cmd = new UpdateDefaultValuesCommand(_sessionInfo, wrtyType, analType, options);
		cmd.execute();
	}

	/**
	 * Returns the input field information for the analysis options for the
	 * given analysis type.
	 * 
	 * @param analType
	 *            data analysis type
	 * @param wrtyType
	 *            warranty type for which the analysis type is being used. This
	 *            is so, so that only valid analysis options are returned.
	 * @param dataSelectionId
	 *            the current data selection ID
	 * @return input field information for the analysis options for the given
	 *         analysis type
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving this information
	 */
	public InputFieldHolder getAnalysisOptions(AnalysisType analType, WarrantyType wrtyType, ID dataSelectionId)
			throws WarrantyException {
		System.out.println("");
		System.out.println("Starting getAnalysisOptions");
		// The option metadata is fetched first, as for the non-administration workspace. The
		// initialization XML is then applied to that same holder.
		InputFieldHolder analOptionsHolder = getAnalysisOptions(analType, wrtyType, false);

		System.out.println("Starting getAnalysisOptionsInitialization");
		String xml = getAnalysisOptionsInitialization(analType, wrtyType, dataSelectionId);

		// If the XML is null or empty, the holder is returned exactly as fetched.
		if (xml != null && xml.length() > 0) {
			System.out.println("Starting InputFieldHolderInitialize");
			analOptionsHolder.initialize(xml);
		}

		System.out.println("Done");
		System.out.println("");
		return analOptionsHolder;
	}

	/**
	 * Returns the analysis option initialization XML for one analysis type, warranty type and data
	 * selection. Returns null when the result map has no entry for the analysis type. Any
	 * exception, checked or unchecked, is logged and rethrown as a WarrantyException.
	 */
	public String getAnalysisOptionsInitialization(AnalysisType analType, WarrantyType wrtyType, ID dataSelectionId)
			throws WarrantyException {
		try {

			AnalysisOptionsRetrievalMode cacheType = AnalysisOptionsRetrievalMode.STANDARD;
			ID dataSourceId = null;

			// Automated EI analysis types skip the per-selection lookup. They keep the STANDARD
			// mode and use the first data source of the warranty type. Other types need a non-null
			// data selection ID, because FetchAOXMLCacheTypeCommand rejects null.
			if (analType.getInternalRepresentation().equals(EIType.AUTOMATED.getMetadataName())) {
				dataSourceId = getDefaultDataSourceIDForWarrantyType(wrtyType);
			} else {
				// Determine the analysis options retrieval mode and data source for this data selection
				FetchAOXMLCacheTypeCommand cmdTestAOXMLTypeCmd = new FetchAOXMLCacheTypeCommand(_sessionInfo,
						dataSelectionId);
				// FetchAOXMLCacheTypeCommand.postprocess fixes the element order: [0] is the
				// retrieval mode and [1] is the data source ID.
				Object[] values = (Object[]) cmdTestAOXMLTypeCmd.execute();
				cacheType = (AnalysisOptionsRetrievalMode) values[0];
				dataSourceId = (ID) values[1];
			}

			// The XML command takes a list of analysis types and returns a map keyed by type. A
			// one-element list is passed, and the same key is read back below.
			ArrayList analTypes = new ArrayList(1);
			analTypes.add(analType);

			AnalysisOptionXMLCommand cmdAOXML = new AnalysisOptionXMLCommand(_sessionInfo, _sessionInfo.getLocale(),
					cacheType, dataSourceId, dataSelectionId, wrtyType, analTypes);
			Map xmlMap = (Map) cmdAOXML.execute();

			String xml = (String) xmlMap.get(analType);
			return xml;
		} catch (Exception e) {
			// Any failure, including an IllegalArgumentException from a missing data source,
			// reaches callers only as a WarrantyException.
			_logger.error("Problem running " + AnalysisOptionXMLCommand.class.getName(), e);
			throw new WarrantyException(e);
		}
	}

	/**
	 * Returns the input field information for the analysis options for the
	 * given analysis type.
	 * 
	 * @param analysisType
	 *            data analysis type
	 * @param wrtyType
	 *            warranty type for which the analysis type is being used. This
	 *            is so, so that only valid analysis options are returned.
	 * @param forAdminWorkspace
	 *            whether it is for the administration workspace
	 * 
	 * @return input field information for the analysis options for the given
	 *         analysis type
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in retrieving this information
	 */
	public InputFieldHolder getAnalysisOptions(AnalysisType analysisType, WarrantyType wrtyType,
			boolean forAdminWorkspace) throws WarrantyException {
		// Unlike getDefaultAnalysisOptions, this returns option metadata only, with no default
		// values applied.
		FetchMetaAnalysisOptionsCommand cmd = new FetchMetaAnalysisOptionsCommand(_sessionInfo, analysisType, wrtyType,
				forAdminWorkspace, MetadataCache.isCachingActive());
		InputFieldHolder analOptions = (InputFieldHolder) cmd.execute();
		return analOptions;
	}

	/**
	 * Returns the administration default analysis options, taken from the first data source of the
	 * warranty type. An IllegalArgumentException from that lookup is not wrapped here, so it
	 * reaches callers unchecked.
	 */
	public InputFieldHolder getDefaultAnalysisOptions(AnalysisType analysisType, WarrantyType wrtyType)
			throws WarrantyException {
		ID dataSourceId = getDefaultDataSourceIDForWarrantyType(wrtyType);
		FetchAnalysisOptionsForAdministrationCommand cmd = new FetchAnalysisOptionsForAdministrationCommand(
				_sessionInfo, analysisType, wrtyType, dataSourceId, MetadataCache.isCachingActive());
		InputFieldHolder analOptions = (InputFieldHolder) cmd.execute();
		return analOptions;
	}

	/**
	 * Returns validation information pertaining to the provided input field
	 * definitions and their state (value and type). It returns validation
	 * information by returning a special map containing mappings of those and
	 * only those provided input fields that were found to be invalid.
	 * 
	 * @param inputFields
	 *            list of input fields contained in input field holders
	 * 
	 * @return validated input fields
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in carrying out the validation
	 */
	public ValidatedInputFields validateInputFieldValues(List inputFields) throws WarrantyException {
		// The command returns a map of only those input fields it found invalid. It is paired with
		// the full input list.
		ValidateInputFieldCommand cmd = new ValidateInputFieldCommand(_sessionInfo, inputFields);
		Map invalidFields = (Map) cmd.execute();
		ValidatedInputFields validatedFields = new ValidatedInputFields(inputFields, invalidFields);
		return validatedFields;
	}

	/**
	 * Returns the first data source ID for the warranty type. The command fills the two lists
	 * passed in, and only the data source IDs are read afterwards.
	 */
	private ID getDefaultDataSourceIDForWarrantyType(WarrantyType wrtyType) throws WarrantyException {
		// Get the Data Source IDs for the Warranty Type
		List<ID> dataSourceIds = new ArrayList<ID>();
		List<WarrantyType> warrantyTypes = new ArrayList<WarrantyType>();
		LoadDataSourceIDsAndWarrantyTypesCommand cmdGetDataSourceIds = new LoadDataSourceIDsAndWarrantyTypesCommand(
				_sessionInfo, dataSourceIds, warrantyTypes, wrtyType);
		cmdGetDataSourceIds.execute();

		// Having no data source for the warranty type is an unchecked error, not a
		// WarrantyException.
		if (dataSourceIds.size() == 0) {
			throw new IllegalArgumentException("Failed to retrieve any data source IDs for warranty type " + wrtyType);
		}

		// select the first data source to start
		ID dataSourceId = dataSourceIds.get(0);

		return dataSourceId;
	}
}
