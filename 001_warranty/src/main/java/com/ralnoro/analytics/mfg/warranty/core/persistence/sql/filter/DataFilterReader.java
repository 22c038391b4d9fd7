package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.filter.DataFilterAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.DataSelectionAttributeMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.drillinfo.DrillInfoSubsetParser;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValueStringGenerator;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ComplexDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataTypeRecord;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInfoVariable;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInformationAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInformationAttributeIdParts;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubsetProducer;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProductBuildOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SimpleDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsetDataTypeOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.VariableSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads stored data filter definitions of five types (product, claim, simple, complex, subsetting)
 * from SQL tables. It expands composite filters into their components and computes read
 * accessibility over their variables. Metadata lookups go through MetadataCache when caching is
 * active.
 */
public class DataFilterReader extends MetadataReader {

	Logger _logger = Logger.getLogger(DataFilterReader.class.getName());

	public DataFilterReader(SQLUtil sqlUtil, Connection conn) {
		super(sqlUtil, conn);
	}

	/**
	 * Reads all components of a data filter
	 * 
	 * @param fid of data filter to read
	 * @return Collection of DataFilter objects containing the data filter's
	 *         components
	 * @throws WarrantyException
	 */

	public Collection readDataFilterComponents(ID fid) throws WarrantyException {
		// use LinkedHashSet to preserve order and avoid duplicates
		LinkedHashSet components = new LinkedHashSet();
		DataFilter f = readDataFilter(fid);
		if (f != null) {
			// start with the data filter itself.
			components.add(f);
			loadDataFilterComponents(f, components);
		}
		return components;
	}
	
	/**
	 * Reads all components of a set of data filters.
	 * 
	 * @param filterIds List of IDs of the data filters to read
	 * @return Collection of DataFilter objects containing the data filters'
	 *         components
	 * @throws WarrantyException
	 */

	public Collection readDataFilterComponents(List filterIds) throws WarrantyException {
		// use LinkedHashSet to preserve order and avoid duplicates
		LinkedHashSet components = new LinkedHashSet();
		int len = filterIds.size();
		for (int i=0; i<len; i++) {
			ID fid = (ID) filterIds.get(i);
			DataFilter f = readDataFilter(fid);
			if (f != null) {
				// start with the data filter itself.
				components.add(f);
				loadDataFilterComponents(f, components);
			}
		}

		return components;
	}
	
	/**
	 * Unlike the ID overloads, the result does not include f itself.
	 */
	public Collection readDataFilterComponents(DataFilter f) throws WarrantyException {
		// use LinkedHashSet to preserve order and avoid duplicates
		LinkedHashSet components = new LinkedHashSet();
		loadDataFilterComponents(f, components);
		return components;
	}

	public Collection readDataFilterComponentIds(ID fid) throws WarrantyException {
		// use LinkedHashSet to preserve order and avoid duplicates
		LinkedHashSet componentIds = new LinkedHashSet();
		loadDataFilterComponentIds(fid, componentIds);
		return componentIds;
	}

	/**
	 * Depth-first and pre-order: each listed component is added before its own components, and the
	 * subset component comes after all listed ones. Only composite filters have components. The
	 * set drops repeats, but a repeated component is still expanded again.
	 */
	private void loadDataFilterComponents(DataFilter f, Set components) throws WarrantyException {
		if (f instanceof CompositeDataSelection) {
			// read sub-filter components
			List componentIds = ((CompositeDataSelection) f).getDataFilterIds();
			// preserve proper component loading order
			int nComponents = componentIds.size();
			for (int i = 0; i < nComponents; i++) {
				ID componentId = (ID) componentIds.get(i);
				DataFilter component = readDataFilter(componentId);
				if (component != null) {
					components.add(component);
					loadDataFilterComponents(component, components);
				}
			}

			// read sub-filter of type SubsetFilter
			ID sufComponentId = ((CompositeDataSelection) f).getSubsetDataSelectionComponentId();
			if (sufComponentId != null) {
				DataFilter sufComponent = readDataFilter(sufComponentId);
				if (sufComponent != null) {
					components.add(sufComponent);
					loadDataFilterComponents(sufComponent, components);
				}
			}
		}
	}

	public DataFilter readDataFilter(ID filterId) throws WarrantyException {

		if (filterId == null) {
			throw new IllegalArgumentException("null data filter ID");
		}

		// The filter type is encoded in the ID itself and decides which select statement is used.
		DataFilterType filterType = IDHelper.getDataFilterTypeFromFilterId(filterId);
		if (filterType == null) {
			throw new IllegalArgumentException("not a data filter ID: " + filterId);
		}

		String selectSQL;
		if (filterType.equals(DataFilterType.PRODUCT)) {
			selectSQL = "userdl.select.PSC";
		}
		else if (filterType.equals(DataFilterType.CLAIM)) {
			selectSQL = "userdl.select.ESC";
		}
		else if (filterType.equals(DataFilterType.SIMPLE)) {
			selectSQL = "userdl.select.SDS";
		}
		else if (filterType.equals(DataFilterType.COMPLEX)) {
			selectSQL = "userdl.select.CDS";
		}
		else if (filterType.equals(DataFilterType.SUBSETTING)) {
			selectSQL = "userdl.select.SUBSETTING";
		}
		else {
			throw new IllegalArgumentException("unknown data filter type: " + filterType);
		}

		DataFilter f = null;
		Statement stmt = null;
		long startRS = -1;
		try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), selectSQL, null, "userdl.where.ID.eq", new Object[] {filterId});
			// startRS is set only after the query succeeds; if the query throws, -1 is recorded.
			startRS = System.currentTimeMillis();

			ResultSet rs = stmt.getResultSet();
			// With no row, f stays null and the method returns null rather than throwing.
			if (rs.next()) { // single row in result set expected

				// read in common attributes:
				WorkspaceFlag wsFlag = getSQLUtil().getWorkspaceFlagColumnValue(rs, 9);
				if (filterType.equals(DataFilterType.PRODUCT)) {
					f = new DataSelection(DataSelectionType.PRODUCT, wsFlag);
					// Common attributes must be loaded before loadDataTypeColumn, which resolves
					// data types against the first data source they set.
					loadCommonDataFilterAttributes(rs, f);

					// read product-specific attributes:
					loadDataTypeColumn(rs, 11, f);
					((DataSelection) f).setProductBuildOptionComponentId(getSQLUtil().getIdColumnValue(rs, 12));

					// need to load variables in a separate query
					loadDataSelectionOptionsTable((DataSelection) f);
				}
				else if (filterType.equals(DataFilterType.CLAIM)) {
					f = new DataSelection(DataSelectionType.CLAIM, wsFlag);
					loadCommonDataFilterAttributes(rs, f);

					loadDataTypeColumn(rs, 11, f);

					// need to load variables in a separate query
					loadDataSelectionOptionsTable((DataSelection) f);
				}
				else if (filterType.equals(DataFilterType.SIMPLE)) {
					f = new SimpleDataFilter(wsFlag);
					loadCommonDataFilterAttributes(rs, f);

					loadDataTypeColumn(rs, 11, f);

					// read simple-data-selection-specific attributes:
					((SimpleDataFilter) f).setProductDataSelectionId(getSQLUtil().getIdColumnValue(rs, 12));
					((SimpleDataFilter) f).setClaimDataSelectionId(getSQLUtil().getIdColumnValue(rs, 13));
					((SimpleDataFilter) f).setSubsetDataSelectionComponentId(getSQLUtil().getIdColumnValue(rs, 14));
					((FilterSubsetProducer) f).setFilterSubsetId(getSQLUtil().getIdColumnValue(rs, 15));
					((FilterSubsetProducer) f).setFilterSubsetVersion(getSQLUtil().getStringColumnValue(rs, 16));
					((FilterSubsetProducer) f).setSize(rs.getDouble(17));
					((FilterSubsetProducer) f).setWarehouseRefreshDate(getSQLUtil().getDateColumnValue(rs, 18));
					((FilterSubsetProducer) f).setETLRefreshDate(getSQLUtil().getDateColumnValue(rs, 19));					
					((FilterSubsetProducer) f).setFilterSubsetOwner(getSQLUtil().getUserIdentityColumnValue(rs, 20));
					((FilterSubsetProducer) f).setHasFilterOptionsTable(getSQLUtil().getBooleanColumnValue(rs, 21));
				}
				else if (filterType.equals(DataFilterType.COMPLEX)) {
					// No data type column is read for complex filters. Their component ID list is
					// in column 12, so the subset columns sit one position lower than for simple
					// filters.
					f = new ComplexDataFilter(wsFlag);
					loadCommonDataFilterAttributes(rs, f);

					// read complex-data-selection-specific attributes:
					((ComplexDataFilter) f).setDataFilterIds(getSQLUtil().getIdListColumnValue(rs, 12));
					((ComplexDataFilter) f).setSubsetDataSelectionComponentId(getSQLUtil().getIdColumnValue(rs, 13));
					((FilterSubsetProducer) f).setFilterSubsetId(getSQLUtil().getIdColumnValue(rs, 14));
					((FilterSubsetProducer) f).setFilterSubsetVersion(getSQLUtil().getStringColumnValue(rs, 15));
					((FilterSubsetProducer) f).setSize(rs.getDouble(16));
					((FilterSubsetProducer) f).setWarehouseRefreshDate(getSQLUtil().getDateColumnValue(rs, 17));
					((FilterSubsetProducer) f).setETLRefreshDate(getSQLUtil().getDateColumnValue(rs, 18));					
					((FilterSubsetProducer) f).setFilterSubsetOwner(getSQLUtil().getUserIdentityColumnValue(rs, 19));
					((FilterSubsetProducer) f).setHasFilterOptionsTable(getSQLUtil().getBooleanColumnValue(rs, 20));
				}
				else if (filterType.equals(DataFilterType.SUBSETTING)) {

					// The drill type comes from column 13 and is read before the filter is built,
					// because the SubsettingDataFilter constructor takes it. Column 11 is not read
					// for this type, and column 12 holds the analysis-type meta-names.
					DrillType drillType = getSQLUtil().getDrillTypeColumnValue(rs, 13);
					f = new SubsettingDataFilter(wsFlag, drillType);
					loadCommonDataFilterAttributes(rs, f);

					// subset-data-selection-specific attributes:
					List metaNames = getSQLUtil().getStringListColumnValue(rs, 12); // need
																					// to
																					// map
																					// meta-names
																					// to
																					// display-names
					List analTypes;
					// metaNames may contain repeats, and the analysis type chain keeps one entry
					// per name, repeats included.
					if (MetadataCache.isCachingActive()) {
						analTypes = MetadataCache.instance().getAnalysisTypesWhileRetainingDuplicates(getSQLUtil(), getSqlConnection(), metaNames);
					}
					else {
						analTypes = getAnalysisTypesWhileRetainingDuplicates(metaNames);
					}
					((SubsettingDataFilter) f).setAnalysisTypeChain(analTypes);
					((FilterSubsetProducer) f).setFilterSubsetId(getSQLUtil().getIdColumnValue(rs, 14));
					((FilterSubsetProducer) f).setFilterSubsetVersion(getSQLUtil().getStringColumnValue(rs, 15));
					((FilterSubsetProducer) f).setSize(rs.getDouble(16));
					((FilterSubsetProducer) f).setWarehouseRefreshDate(getSQLUtil().getDateColumnValue(rs, 17));
					((FilterSubsetProducer) f).setETLRefreshDate(getSQLUtil().getDateColumnValue(rs, 18));										
					((FilterSubsetProducer) f).setFilterSubsetOwner(getSQLUtil().getUserIdentityColumnValue(rs, 19));

					// read in drill information
					List drillLevels = loadSubsetDataFilterDrillInformation(f.getId());

					((SubsettingDataFilter) f).setDrillInformation(drillLevels);
				}
			}

		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data filter: " + filterId, e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
		}

		return f;

	}

	/**
	 * The lookup is confined to the caller's workspace. If several filters share the name, the
	 * first descriptor returned is used and an error is logged. If none is found, null is
	 * returned.
	 */
	public DataFilter readDataFilter(DataFilterType ftype, String fname) throws WarrantyException {
		DataFilterAttributeFilter af = new DataFilterAttributeFilter(DataFilterAttributeFilter.CONFINE_TO_CALLER_WORKSPACE, ftype, fname);
		Collection filtersWithSameName = getDataFilterDescriptorReader().readDataFilterDescriptors(af);

		DataFilterDescriptor found = null;
		if (filtersWithSameName.size() > 0) {
			found = (DataFilterDescriptor) filtersWithSameName.iterator().next();

			if (filtersWithSameName.size() > 1) { // this should not occur
				_logger.error("More than one data filter of type " + ftype + " with the name " + fname + ": " + filtersWithSameName);
			}
		}

		// read the full data filter for the descriptor found
		if (found != null) {
			return readDataFilter(found.getId());
		}

		return null;

	}

	/**
	 * This method loads an f's inputFields. This includes all
	 * DataSelectionAttributes and Product Build Options
	 * 
	 * @param f
	 * @throws WarrantyException
	 */
	protected void loadDataSelectionOptionsTable(DataSelection f) throws WarrantyException {

		// Needs the ID, data types and data sources already loaded on f, which is why
		// readDataFilter calls it last.
		List optionTableEntries = readDataSelectionAttributeEntries(f.getId());
		DataSelectionAttributeMetadataReader reader = new DataSelectionAttributeMetadataReader(getSQLUtil(), getSqlConnection());
		List attributes = reader.readDataSelectionAttributes(f.getDataType(), optionTableEntries);

		// product build options are stored in their own table (separate from input fields)
		if (f.getProductBuildOptionComponentId() != null) {
			List pbocEntries = loadProductBuildOptionEntries(f.getProductBuildOptionComponentId());
			List pboList = reader.readProductBuildOptions(f.getDataSource(), pbocEntries);

			// With info-map security on, the selection counts as accessible only if every stored
			// build option entry resolved to a build option, so the two lists have equal size. If
			// either list is null, the flag is left as it was.
			if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
				boolean isAccessible = false;

				if (pboList != null && pbocEntries != null) {
					if (pboList.size() == pbocEntries.size())
						isAccessible = true;

					f.setAccessible(isAccessible);
				}
			}
			// Build options are appended after the attribute fields.
			attributes.addAll(pboList);
		}
		f.setInputFields(attributes);
	}

	protected List loadProductBuildOptionEntries(ID pbocId) throws WarrantyException {
		ArrayList pbocEntries = new ArrayList();
		// No component record means no query and an empty list.
		ProductBuildOptionComponentRecord pboc = loadProductBuildOptionComponentRecord(pbocId);
		if (pboc != null) {
			long start = System.currentTimeMillis();
			long startRS = -1;
			Statement stmt = null;
			Map productBuildOptionEntryMap = new LinkedHashMap();

			try {
				String sql = getSQLUtil().getChildTableSQL(pbocId, "userdl.select.PBO_ChildTable");
				getSQLUtil().logSql(sql);
				stmt = getSqlConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				startRS = System.currentTimeMillis();
				while (rs.next()) {
					ID varId = getSQLUtil().getIdColumnValue(rs, 1);
					String valuesString = getSQLUtil().getStringColumnValue(rs, 2);
					boolean exclude = getSQLUtil().getBooleanColumnValue(rs, 3);

					// the same variable may occur more than once in the pbo
					// table; merge its values into a single entry
					ProductBuildOptionEntry existingVarEntry = (ProductBuildOptionEntry) productBuildOptionEntryMap.get(varId);
					// Rows for a variable already seen are folded into one entry. Rows (V1,"a")
					// then (V1,"b") give the value string "a,b". The old entry is removed before
					// the put, so the LinkedHashMap moves V1 to the position of its last row, and
					// the exclude flag of the last row wins.
					if (existingVarEntry != null) { // variable has already been
													// added
						// so need to append the current valuesString to the
						// pre-existing one
						valuesString = existingVarEntry.getValueString() + "," + valuesString;

						// remove previous entry for this variable, we are
						// about to add a new one with updated value string
						productBuildOptionEntryMap.remove(varId);
					}

					// Each entry carries the data mart table ID of the component record.
					ProductBuildOptionEntry entry = new ProductBuildOptionEntry(varId, pboc.getDmTableId(), valuesString, exclude);
					productBuildOptionEntryMap.put(varId, entry);
				}

				pbocEntries = new ArrayList(productBuildOptionEntryMap.values());
			}
			catch (SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching product build option component: " + pbocId, e);
			}
			finally {
				getSQLUtil().closeStatement(stmt);

				long finish = System.currentTimeMillis();
				QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);

			}
		}

		return pbocEntries;
	}

	/**
	 * Loads all the <code>DrillInformation</code> for the subsettingDataFilter
	 * id passed.
	 */
	private final List loadSubsetDataFilterDrillInformation(ID sufId) throws WarrantyException {
		ArrayList drillInformation = new ArrayList();
		loadDrillInformation(sufId, null, drillInformation);
		return drillInformation;
	}

	/**
	 * Loads <code>DrillInformation</code> for a specific set of drill levels to
	 * the <code>Collection</code> container being passed in.
	 */
	private void loadDrillInformation(ID sufId, Collection drillLevels, Collection drillInformation) throws WarrantyException {
		Statement stmt = null;
		try {
			String analTypes = getAnalysisTypes(sufId);
			String sql = getSQLUtil().getChildTableSQL(sufId.getInternalRep(), "userdl.select.Subsetting_DrillInfo");
			String whereSql = (drillLevels == null || drillLevels.isEmpty()) ? "userdl.select.Subsetting_DrillInfo.orderby.drilllevel" : "userdl.select.Subsetting_DrillInfo.where.drilllevel.in";
			stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, whereSql, new Object[] {drillLevels});
			ResultSet rs = stmt.getResultSet();
			DrillInfoSubsetParser attrParser = null;
			int currDrillLevel = -1;
			String currDrillIndex = null;

			// Rows must arrive grouped by drill level, and each change of level closes the
			// previous group into one DrillInformation. The group keeps the drill index of its
			// first row, while every row's subset string is still parsed with its own index. -1
			// marks that no row has been seen yet, so stored levels are expected never to be -1.
			while (rs.next()) {
				int drillLevel = rs.getInt(1);
				String drillIndex = getSQLUtil().getStringColumnValue(rs, 2);
				if (currDrillLevel == -1) {
					currDrillLevel = drillLevel;
					currDrillIndex = drillIndex;
					attrParser = new DrillInfoSubsetParser(sufId, new Integer(currDrillLevel), currDrillIndex);
				}
				else if (currDrillLevel != drillLevel) {
					// Add parsed attributes here when we reach a new drill
					// level along the breadcrumb trail
					List attributes = attrParser.getParsedAttributes();
					drillInformation.add(new DrillInformation(sufId, currDrillLevel, currDrillIndex, attributes, null, null));
					currDrillLevel = drillLevel;
					currDrillIndex = drillIndex;
					attrParser.reset(sufId, new Integer(currDrillLevel), currDrillIndex);
				}
				String subset = getSQLUtil().getStringColumnValue(rs, 3);
				attrParser.parse(subset, drillIndex);
			}
			// Add the last set of attributes to the collection
			if (currDrillLevel != -1 && currDrillIndex != null && attrParser != null) {
				List attributes = attrParser.getParsedAttributes();
				drillInformation.add(new DrillInformation(sufId, currDrillLevel, currDrillIndex, attributes, null, null));
			}

			// Drill types are set on the collected entries before addPseudoAttribute runs, so its
			// per-entry type checks see them.
			setDrillType(sufId, drillInformation);

			// display "Text Analysis" or "Multivariate Analysis" as
			// attribute for proper text analysis/multivariate analysis display,
			// if any
			addPseudoAttribute(analTypes, currDrillLevel, drillInformation);
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching subsetting data selection drill info: " + sufId, e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	/**
	 * Add a fake attribute to give user a label (e.g., "Text Analysis") for
	 * current drill level value (labelified text analysis tool and reference
	 * variable string or multivariate tool variable list string.)
	 */
	private void addPseudoAttribute(String analTypes, int currDrillLevel, Collection drillInformation) {

		// analTypes is a comma-separated chain with one analysis type per drill level, starting at
		// level 1. For "A,B,C" level 2 uses "B", and a level 4 entry has no type and is left
		// untouched. The value must be non-null, since split is called on it directly.
		String[] analTypeHierarchy = analTypes.split(",");
		// The passes below run in a fixed order over the same entries, and each one works on the
		// attributes left by the earlier ones. The order is: pseudo attributes, removal of
		// reporting-variable attributes, merging of single-label attributes, By-variable
		// optimisation, then table models.
		Iterator iterator = drillInformation.iterator();
		/*
		 * NO target drill level check; we want both text analysis and
		 * multivariate as a pseudo attribute if any
		 */
		while (iterator.hasNext()) {
			DrillInformation info = (DrillInformation) iterator.next();
			int drillLevel = info.getDrillLevel();
			// drill levels are 1-based; check if there is an analysis type left
			if (drillLevel - 1 < analTypeHierarchy.length) {
				String analType = analTypeHierarchy[drillLevel - 1];
				if (isTextAnalysisOrMultivariate(analType)) {
					Locale locale = getSessionInfo().getLocale();
					List drillIndices = info.getDrillIndices();
					int size = drillIndices.size();
					for (int index = 0; index < size; index++) {
						String drillIndex = (String) drillIndices.get(index);
						// One pseudo attribute is added per drill index of the entry. Its label
						// comes from a resource key built from the analysis type name, and the
						// drill index serves as its ID and as both value strings.
						String pseudoLabel = RB.getStringResource("pseudo." + analType + ".analysis.attribute.label.txt", locale);
						DrillInformationAttribute pseudoAttribute = new DrillInformationAttribute(new ID(drillIndex), pseudoLabel, drillIndex, drillIndex, false, true);
						info.addPseudoAttribute(pseudoAttribute);
					}
				}
			}
		}

		/*
		 * NO target drill level check; drop the reporting variable attributes
		 * of By/MultiBy drill info with two attributes
		 */
		iterator = drillInformation.iterator();
		while (iterator.hasNext()) {
			DrillInformation dInfo = (DrillInformation) iterator.next();
			if (dInfo.isOfTypeByOrMultiByAndHasTwoAttributes()) {
				int drillLevel = dInfo.getDrillLevel();
				// drill levels are 1-based; check if there is an analysis type left
				if (drillLevel - 1 < analTypeHierarchy.length) {
					String analType = analTypeHierarchy[drillLevel - 1];
					if (isTimeOfClaimOrExposureOrTrendByExposureOrTrendControl(analType))
						dInfo.removeReportingVariableAttributes();
				}
			}
		}

		// Merge attributes sharing a single label into a single attribute
		iterator = drillInformation.iterator();
		while (iterator.hasNext()) {
			DrillInformation dInfo = (DrillInformation) iterator.next();
			if (dInfo.hasSingleAttributeLabel()) {
				dInfo.mergeDrillInformationAttributes();
			}

		}

		/*
		 * NO target drill level check; optimize Index/MultiIndex drill info
		 * with two attributes on its By Variable attributes
		 */
		iterator = drillInformation.iterator();
		while (iterator.hasNext()) {
			DrillInformation dInfo = (DrillInformation) iterator.next();
			if (dInfo.isOfTypeIndexOrMultiIndexAndHasTwoAttributes()) {
				int drillLevel = dInfo.getDrillLevel();
				// drill levels are 1-based; check if there is an analysis type left
				if (drillLevel - 1 < analTypeHierarchy.length) {
					String analType = analTypeHierarchy[drillLevel - 1];
					if (isTimeOfClaimOrTrendByExposureOrExposureOrTrendControlOrParetoOrCrossTab(analType))
						dInfo.optimizeOnByVariableAttributes();
				}
			}
		}
		// createTableModel if applicable, i.e.
		// 1) CrossTab and
		// 2) more than 2 Index/MultiIndex attributes
		iterator = drillInformation.iterator();
		while (iterator.hasNext()) {
			DrillInformation dInfo = (DrillInformation) iterator.next();
			if (dInfo.isOfTypeIndexOrMultiIndexAndHasMoreThanTwoAttributes()) {
				int drillLevel = dInfo.getDrillLevel();
				// drill levels are 1-based; check if there is an analysis type left
				if (drillLevel - 1 < analTypeHierarchy.length) {
					String analType = analTypeHierarchy[drillLevel - 1];
					if (isCrossTab(analType))
						dInfo.createTableModel();
				}
			}
		}

	}
	
	private boolean isCrossTab(String analType) {
		boolean result = false;
		if (analType != null && analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_CROSSTAB.getValue()))
			result = true;
		return result;
	}

	private boolean isTimeOfClaimOrTrendByExposureOrExposureOrTrendControlOrParetoOrCrossTab(String analType) {
		boolean result = false;
		if (analType != null) {
			if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TIMEOFCLAIM.getValue()))
				result = true;
			else if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TRENDBYEXPOSURE.getValue()))
				result = true;
			else if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TRENDCONTROL.getValue()))
				result = true;
			else if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_PARETO.getValue()))
				result = true;
			else if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_EXPOSURE.getValue()))
				result = true;
			else if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_CROSSTAB.getValue()))
				result = true;
		}

		return result;
	}

	private boolean isTextAnalysisOrMultivariate(String analType) {
		boolean isTextOrMultiVariate = false;

		if (analType != null) {
			if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TEXTANALYSIS.getValue())) // text
																					// analysis
				isTextOrMultiVariate = true;
			else if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_MULTIVARIATE.getValue())) // multivariate
																						// analysis
				isTextOrMultiVariate = true;
		}

		return isTextOrMultiVariate;
	}

	private boolean isTimeOfClaimOrExposureOrTrendByExposureOrTrendControl(String analType) {
		boolean result = false;

		if (analType != null) {
			if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TIMEOFCLAIM.getValue())) // timeofclaim
				result = true;
			else if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_EXPOSURE.getValue())) // exposure
				result = true;
			else if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TRENDBYEXPOSURE.getValue())) // trendbyexposure
				result = true;
			else if (analType.equalsIgnoreCase(Configuration.ANAL_TYPE_NAME_TRENDCONTROL.getValue())) // trendcontrol
				result = true;
		}

		return result;
	}

	private String getAnalysisTypes(ID sufId) throws WarrantyException {

		String analysisTypes = null;

		Statement stmt = null;
		try {
			String sqlKey = "userdl.subsetting.analysistype.select";
			stmt = getSQLUtil().executeStatement(getSqlConnection(), sqlKey, new Object[] {sufId}, null, null);
			ResultSet rs = stmt.getResultSet();
			// Returns null when the filter has no analysis-type row.
			if (rs.next()) {
				analysisTypes = getSQLUtil().getStringColumnValue(rs, 1);
			}
		}
		catch (Exception e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Error retrieving analysis type for subsetting id [" + sufId + "]", e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}

		return analysisTypes;

	}

	// Get the drillType for the DrillInfo attributes
	private void setDrillType(ID sufId, Collection drillInformation) throws WarrantyException {

		Statement stmt = null;
		try {
			String sql = getSQLUtil().getChildTableSQL(sufId.getInternalRep(), "userdl.select.Subsetting_DataTypeOptions.drillType");

			String whereSql = "userdl.select.Subsetting_DataTypeOptions.where.name.eq";
			stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, whereSql, null);

			ResultSet rs = stmt.getResultSet();

			// Rows whose drill level has no collected entry are ignored. If a level appears twice,
			// the later row's type wins.
			while (rs.next()) {

				int drillLevel = rs.getInt(1);
				DrillType drillType = getSQLUtil().getDrillTypeColumnValue(rs, 2);

				DrillInformation dInfo = getDrillInformation(drillLevel, drillInformation);
				if (dInfo != null)
					dInfo.setDrillType(drillType);
			}
		}
		catch (Exception exp) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem setting drillType for : " + sufId, exp);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	/**
	 * Linear search returning the first entry with the given level, or null.
	 */
	private DrillInformation getDrillInformation(int drillLevel, Collection drillInformation) {

		DrillInformation dInfo = null;

		Iterator iterator = drillInformation.iterator();

		while (iterator.hasNext()) {
			DrillInformation info = (DrillInformation) iterator.next();
			if (info.getDrillLevel() == drillLevel) {
				dInfo = info;
				break;
			}
		}

		return dInfo;

	}

	/**
	 * Return the value string stored in the subsetDataFilter for the passed in
	 * drillindex. Passed in drillIndexIdentifier= sufId, drillLevel and
	 * drillIndex are expected to be encoded in a single id.
	 */

	public String readDrillInformationAttributeValues(ID sufId, ID attributeId, boolean isMergedAttribute, List copiedDrillIndices) throws WarrantyException {
		String valueString = null;
		// attributeId packs the subsetting filter ID, drill level, drill index and label. The
		// filter ID used below is taken from these parts, not from sufId.
		DrillInformationAttributeIdParts idParts = DrillInformationAttributeIdParts.breakUpDrillInformationAttributeId(attributeId);
		Statement stmt = null;
		try {

			String sql = getSQLUtil().getChildTableSQL(idParts.getSufId().getInternalRep(), "userdl.select.Subsetting_DrillInfo");

			String whereClauseKey = "userdl.select.Subsetting_DrillInfo.where.drilllevel.eq.and.drillindex.eq";
			Object[] whereArgs = {idParts.getDrillLevel(), idParts.getDrillIndex()};

			// There are three query modes. A merged attribute reads every row of its drill level.
			// A non-empty copiedDrillIndices reads that level restricted to those indices plus the
			// attribute's own. Otherwise exactly one level and index is read.
			if (isMergedAttribute) {
				whereClauseKey = "userdl.select.Subsetting_DrillInfo.where.drilllevel.eq";
				whereArgs = new Object[] {idParts.getDrillLevel()};
			}
			else if (copiedDrillIndices != null && !copiedDrillIndices.isEmpty()) {
				whereClauseKey = "userdl.select.Subsetting_DrillInfo.where.drilllevel.eq.and.drillindex.in";
				// This appends to the caller's list, so copiedDrillIndices grows by one on every
				// call that takes this branch.
				copiedDrillIndices.add(idParts.getDrillIndex()); // add the
																	// current
																	// drill
																	// index to
																	// the list
				whereArgs = new Object[] {idParts.getDrillLevel(), copiedDrillIndices};
			}

			stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, whereClauseKey, whereArgs);

			ResultSet rs = stmt.getResultSet();
			DrillInfoSubsetParser attrParser = new DrillInfoSubsetParser(idParts.getSufId(), idParts.getDrillLevel(), idParts.getDrillIndex());
			// Only attributes matching the label encoded in the attribute ID are returned by the
			// parser.
			attrParser.limitReturnedAttributes(idParts.getLabel());
			attrParser.returnAllValues(true);

			while (rs.next()) {
				String drillIndex = getSQLUtil().getStringColumnValue(rs, 2);
				String subset = getSQLUtil().getStringColumnValue(rs, 3);
				attrParser.parse(subset, drillIndex);

			}
			List diAttributes = attrParser.getParsedAttributes();
			if (diAttributes != null) {
				int size = diAttributes.size();
				List currentValues = new ArrayList();
				for (int index = 0; index < size; index++) {
					DrillInformationAttribute attribute = (DrillInformationAttribute) diAttributes.get(index);
					currentValues.add(attribute.getCurrentValueString());
				}

				// The current value strings of all matching attributes are joined as one free-text
				// value string. If the parser yields null, the method returns null.
				valueString = InputFieldValueStringGenerator.appendValueString(InputFieldType.FREE_TEXT, currentValues);
			}
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching subsetting data selection drill info attribute: " + attributeId, e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}
		return valueString;
	}

	/**
	 * Read the DATA_TYPE record for the list of "VariableIds" specified, and
	 * set it on the matching DrillInfoVarialble instance in the passed in List
	 * of Drill info variable.
	 * 
	 * @param drillInfoVars
	 * @throws WarrantyException
	 */
	@SuppressWarnings("unused")
	private void setDataTypeRecord(List drillInfoVars) throws WarrantyException {

		// first make a map of datatype records, accessible using dmTableId,
		// this will speed the subsequent processing
		List allDataTypeRecords;
		if (MetadataCache.isCachingActive()) {
			allDataTypeRecords = MetadataCache.instance().getDataTypeRecords(getSQLUtil(), getSqlConnection());
		}
		else {
			allDataTypeRecords = getDataTypeRecords();
		}

		// Records without a data mart table ID are skipped. Two records with the same table ID
		// keep the later one.
		HashMap dataTypeRecordMap = new HashMap(allDataTypeRecords.size());
		Iterator itr = allDataTypeRecords.iterator();
		while (itr.hasNext()) {
			DataTypeRecord record = (DataTypeRecord) itr.next();

			// consider only the data type records with dmTableIds, since that's
			// what came from the variables table.
			if (record.getDataMartTableId() != null) {
				dataTypeRecordMap.put(record.getDataMartTableId(), record);
			}

		}

		// now try to find the variables by name
		String parmsl = Schema.PARMSL.getName(getSessionInfo());
		StringBuffer sql = new StringBuffer("SELECT VARIABLEID, NAME, SOURCE, DMTABLEID FROM ");
		sql.append(parmsl).append(".Variables WHERE NAME IN ( ");

		for (int i = 0; i < drillInfoVars.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}

			sql.append("?");
		}

		sql.append(" )");
		getSQLUtil().logSql(sql.toString());
		long start = System.currentTimeMillis();
		long startRS = -1;
		Statement stmt = null;
		try {
			PreparedStatement pstmt = getSqlConnection().prepareStatement(sql.toString());
			stmt = pstmt;
			for (int i = 0; i < drillInfoVars.size(); i++) {
				DrillInfoVariable var = (DrillInfoVariable) drillInfoVars.get(i);
				// Each variable's ID still holds its name here. It is bound as a NAME value and
				// replaced by the real variable ID below.
				pstmt.setString(i + 1, var.getId().getInternalRep());
			}
			ResultSet rs = pstmt.executeQuery();
			startRS = System.currentTimeMillis();

			while (rs.next()) {
				ID attrId = getSQLUtil().getIdColumnValue(rs, 1);
				String varName = getSQLUtil().getStringColumnValue(rs, 2);
				VariableSource varSrc = getSQLUtil().getVariableSourceColumnValue(rs, 3);
				ID dmTableId = getSQLUtil().getIdColumnValue(rs, 4);

				Iterator itr1 = drillInfoVars.iterator();
				while (itr1.hasNext()) {
					DrillInfoVariable var = (DrillInfoVariable) itr1.next();
					// Every variable whose ID equals the returned name is updated, so duplicate
					// names in the list all receive the same ID and source.
					if (var.getId().getInternalRep().equals(varName)) { // found
																		// it
																		// for a
																		// given
																		// var
						var.setId(attrId); // now we know the real variable id
											// of this guy.
						var.setVariableSource(varSrc); // and notice where it
														// comes from.

						// this data type record object in memory is shared
						// by all variables in the same table.
						var.setDataTypeRecord((DataTypeRecord) dataTypeRecordMap.get(dmTableId));
					}
				}

			}
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "** DEPRECATED: Problem converting variable name to variable ID: " + drillInfoVars, e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);

		}

	}

	/**
	 * Read common data filter metadata attributes from current row of result
	 * set, and dump into data filter instance.
	 */
	protected final void loadCommonDataFilterAttributes(ResultSet rs, DataFilter f) throws WarrantyException,
	SQLException {

		// Columns 1 to 6, 8 and 10 are common to all filter types. Column 9, the workspace flag,
		// is read by the caller, and column 7 is not read.
		f.setId(getSQLUtil().getIdColumnValue(rs, 1));
		f.setName(getSQLUtil().getStringColumnValue(rs, 2));
		f.setDescription(getSQLUtil().getStringColumnValue(rs, 3));
		f.setOwner(getSQLUtil().getUserIdentityColumnValue(rs, 4));
		f.setCreatedDate(getSQLUtil().getDateColumnValue(rs, 5));
		f.setModifiedDate(getSQLUtil().getDateColumnValue(rs, 6));
		List dataSrcIDList = getSQLUtil().getIdListColumnValue(rs, 8); // need to
																		// map
																		// DB
																		// internal
																		// ID
																		// to
																		// DataSources
		f.setBasedOnDataSelectionId(getSQLUtil().getIdColumnValue(rs, 10));

		List dataSources;
		if (MetadataCache.isCachingActive()) {
			dataSources = MetadataCache.instance().getDataSources(getSQLUtil(), getSqlConnection(), dataSrcIDList);
		}
		else {
			dataSources = super.getDataSources(dataSrcIDList);
		}
		f.setDataSources(dataSources);
	}

	/**
	 * Read common data type clause from current row of result set, and dump into
	 * data filter instance.
	 */
	protected final void loadDataTypeColumn(ResultSet rs, int columnIdx, DataFilter f) throws SQLException,
	WarrantyException {
		List dataTypeIds = getSQLUtil().getIdListColumnValue(rs, columnIdx);
		if (!dataTypeIds.isEmpty()) {
			List dataTypes;
			if (MetadataCache.isCachingActive()) {
				// Data types are resolved only against the first data source. f must have at least
				// one, or next() throws NoSuchElementException. An empty ID list leaves the data
				// types unset.
				dataTypes = MetadataCache.instance().getDataTypes(getSQLUtil(), getSqlConnection(), (DataSource) f.getDataSources().iterator().next(), dataTypeIds);
			}
			else {
				dataTypes = super.getDataTypes((DataSource) f.getDataSources().iterator().next(), dataTypeIds);
			}
			f.setDataTypes(dataTypes);
		}
	}
	private List readDataSelectionAttributeEntries(ID dataSelectionId) throws WarrantyException {
		List varEntries = new ArrayList(1); // start with minimum size
		Statement stmt = null;

		long startRS = -1;
		try {
			// The child table name is derived from the selection ID.
			String sql = getSQLUtil().getChildTableSQL(getSQLUtil().createDSChildTableName(dataSelectionId), "userdl.select.PorESC_attributes");
			stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, null, null);
			startRS = System.currentTimeMillis();

			ResultSet rs = stmt.getResultSet();
			varEntries = loadAttributeEntries(rs);
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data selection variables: " + dataSelectionId, e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);

			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
		}
		return varEntries;
	}

	/**
	 * Adds fid before expanding it. Only simple and complex filters are expanded; product, claim
	 * and subsetting IDs are leaves. The product and claim IDs of a simple filter are expanded
	 * without a null check, so both are expected to be set.
	 */
	private void loadDataFilterComponentIds(ID fid, Set componentIds) throws WarrantyException {
		componentIds.add(fid);

		String selectSQL = null;
		DataFilterType filterType = IDHelper.getDataFilterTypeFromFilterId(fid);
		if (DataFilterType.SIMPLE.equals(filterType)) {
			selectSQL = "userdl.select.SDS";
		}
		else if (DataFilterType.COMPLEX.equals(filterType)) {
			selectSQL = "userdl.select.CDS";
		}

		if (selectSQL != null) {
			Statement stmt = null;
			try {
				stmt = getSQLUtil().executeStatement(getSqlConnection(), selectSQL, null, "userdl.where.ID.eq", new Object[] {fid});
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					if (DataFilterType.SIMPLE.equals(filterType)) {
						ID productId = getSQLUtil().getIdColumnValue(rs, 12);
						ID claimId = getSQLUtil().getIdColumnValue(rs, 13);
						ID sufId = getSQLUtil().getIdColumnValue(rs, 14);

						loadDataFilterComponentIds(productId, componentIds);
						loadDataFilterComponentIds(claimId, componentIds);
						if (sufId != null) {
							loadDataFilterComponentIds(sufId, componentIds);
						}
					}
					else if (DataFilterType.COMPLEX.equals(filterType)) {
						List idList = getSQLUtil().getIdListColumnValue(rs, 12);
						ID sufId = getSQLUtil().getIdColumnValue(rs, 13);

						int len = idList.size();
						for (int i=0; i<len; i++) {
							ID cid = (ID) idList.get(i);
							loadDataFilterComponentIds(cid, componentIds);
						}
						if (sufId != null) {
							loadDataFilterComponentIds(sufId, componentIds);
						}
					}
				}
			}
			catch (SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data selection component IDs", e);
			}
			finally {
				getSQLUtil().closeStatement(stmt);
			}
		}
	}

	/**
	 * This method will return a list of identifiers for Product Build Option
	 * Component Records given a list of Product Selection IDs
	 * 
	 * @param pscIdList
	 * @return
	 * @throws WarrantyException
	 */
	public List<ID> getProductBuildOptionIdentifiers(Collection<ID> pscIdList) throws WarrantyException {
		if (pscIdList != null && !pscIdList.isEmpty()) {
			List<ID> pbocIdList = new ArrayList<ID>(pscIdList.size());
			Statement stmt = null;
			try {
				stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.PSC_PBOCID", null, "userdl.where.ID.in", new Object[] {pscIdList});
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					ID pbocId = getSQLUtil().getIdColumnValue(rs, 1);
					// Null PBOC IDs are skipped, so the result may be shorter than the input and
					// does not line up with it by position.
					if (pbocId != null) {
						pbocIdList.add(pbocId);
					}
				}
			}
			catch (SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching PBOC IDs for: " + pscIdList, e);
			}
			finally {
				getSQLUtil().closeStatement(stmt);
			}

			return pbocIdList;
		}
		else {
			throw new IllegalArgumentException("null or empty pscIdList");
		}
	}

	private List loadAttributeEntries(ResultSet rs) throws SQLException {
		List varEntries = new ArrayList();

		// the same variable may occur more than once in the PSC/ESC table;
		// its entries are merged into a single one
		Map dataSelectionAttributeEntryMap = new LinkedHashMap();

		while (rs.next()) {
			ID id = getSQLUtil().getIdColumnValue(rs, 1);
			String valueString = getSQLUtil().getStringColumnValue(rs, 2);
			LogicalOperator sasLogicalOperator = getSQLUtil().getLogicalOperatorColumnValue(rs, 3);
			boolean exclude = getSQLUtil().getBooleanColumnValue(rs, 4);

			// entries without values are ignored
			if ( !getSQLUtil().isNullOrEmpty( valueString ))
			{
				DataSelectionAttributeEntry existingVarEntry = (DataSelectionAttributeEntry)dataSelectionAttributeEntryMap.get( id );
				// Same merge as for build options. Rows (V1,"a") then (V1,"b") give "a,b".
				// Removing before the put moves V1 to the place of its last row, and the exclude
				// flag and logical operator of that last row win.
				if (existingVarEntry != null)
				{
					// variable has already been added
					// so need to append the current valuesString to the
					// pre-existing one
					valueString = existingVarEntry.getValueString() + "," + valueString;
	
					// remove previous entry for this variable, we are about to add
					// a new one with updated value string
					dataSelectionAttributeEntryMap.remove( id );
				}
	
				DataSelectionAttributeEntry varEntry = new DataSelectionAttributeEntry( id, valueString, exclude, 
																							sasLogicalOperator );
				dataSelectionAttributeEntryMap.put( id, varEntry );
			}

		}

		if (dataSelectionAttributeEntryMap.values() != null)
		{
			varEntries.addAll( dataSelectionAttributeEntryMap.values() );
		}
		
		return varEntries;
	}

	ProductBuildOptionComponentRecord loadProductBuildOptionComponentRecord(ID pbocId) throws WarrantyException {
		ArrayList pbocIds = new ArrayList(1);
		pbocIds.add(pbocId);

		ArrayList records = new ArrayList(1);
		loadProductBuildOptionComponentRecords(pbocIds, records);

		// Returns the first record read, or null if the ID matched none.
		if ( !records.isEmpty() ) {
			return (ProductBuildOptionComponentRecord) records.get(0);
		}
		else {
			return null;
		}

	}

	void loadProductBuildOptionComponentRecords(Collection pbocIds, Collection records) throws WarrantyException {
		// A null or empty ID collection runs no query and adds nothing.
		if ( pbocIds != null && !pbocIds.isEmpty() ) {
			Statement stmt = null;

			try {
				stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.PBOC", null, "userdl.where.ID.in", new Object[] {pbocIds});

				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					ID pbocId = getSQLUtil().getIdColumnValue(rs, 1);
					ID dmTableId = getSQLUtil().getIdColumnValue(rs, 2);
					String metaWrtyType = getSQLUtil().getStringColumnValue(rs, 3);
					String metaDataSourceId = getSQLUtil().getStringColumnValue(rs, 4);

					ProductBuildOptionComponentRecord pboc = new ProductBuildOptionComponentRecord(pbocId, dmTableId, metaWrtyType, metaDataSourceId);
					records.add(pboc);
				}
			}
			catch (SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem loading product build option component records: " + pbocIds, e);
			}
			finally {
				getSQLUtil().closeStatement(stmt);
			}

		}

	}

	/**
	 * Given the ID of a SubsettingDataFilterComponent, return the SimpleDataFilter or ComplexDataFilter that contains that SubsettingDataFilterComponent as a Component.
	 * @param sufCompId id of subset filter 
	 * @return DataFilter that contains the SubsettingDataFilterComponent as a component; or null if not such DataFilter is found.
	 * @throws WarrantyException
	 */

	public DataFilter getDataFilterWithSubsettingDataFilterComponent(ID sufCompId) throws WarrantyException {

		if (sufCompId == null)
			throw new IllegalArgumentException("null sufCompId");

		Statement stmt = null;
		DataFilter f = null;
		try {
			ID fid = null;

			Object[] whereArgs = new Object[] { sufCompId };

			// look for an sds that contains this subset filter:
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.SDS.ID", null, "userdl.where.SUBSETTINGID.eq", whereArgs);
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				fid = getSQLUtil().getIdColumnValue(rs, 1);
			}
			else {
				// The first statement is closed before stmt is reassigned, so finally closes only
				// the second one.
				getSQLUtil().closeStatement(stmt);
				// look for a cds that contains this subset filter:
				stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.CDS.ID", null, "userdl.where.SUBSETTINGID.eq", whereArgs);
				rs = stmt.getResultSet();
				if (rs.next()) {
					fid = getSQLUtil().getIdColumnValue(rs, 1);
				}
			}

			if (fid != null) {
				f = readDataFilter(fid);
			}
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data filter with subsetting data filter component: " + sufCompId, e);
		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}

		return f;

	}

	/**
	 * Return <code>FilterSubset</code> information stored in the data filter for the passed in
	 * dataFilterId.
	 * @param fid id of a simple, complex or subsetting data filter
	 * @return Returns <code>FilterSubset</code> object for the dataFilter. If there is none defined, returns null.
	 * @throws WarrantyException
	 */

	public FilterSubset readFilterSubset(ID fid) throws WarrantyException {
		DataFilterType filterType;
		if (fid == null || (filterType = IDHelper.getDataFilterTypeFromFilterId(fid)) == null ) {
			throw new IllegalArgumentException("invalid fid: " + fid);
		}

		FilterSubset fs = null;
		Statement stmt = null;
		try {
			String selectSQL = null;
			if (filterType.equals(DataFilterType.SIMPLE)) {
				selectSQL = "userdl.select.SDS";
			}
			else if (filterType.equals(DataFilterType.COMPLEX)) {
				selectSQL = "userdl.select.CDS";
			}
			else if (filterType.equals(DataFilterType.SUBSETTING)) {
				selectSQL = "userdl.select.SUBSETTING";
			}

			// Product and claim IDs pass validation but run no query, so they return null.
			if ( selectSQL != null ) {
				stmt = getSQLUtil().executeStatement(getSqlConnection(), selectSQL, null, "userdl.where.ID.eq", new Object[] {fid});

				ResultSet rs = stmt.getResultSet();
				if (rs.next()) { // single row
					ID fsId = null;
					String fsVersion = null;
					double fsSize = 0;
					Date fsRefreshDate = null;
					Date etlRefreshDate = null;
				
					// get the data filter subset id and version
					if (filterType.equals(DataFilterType.SIMPLE)) {
						fsId = getSQLUtil().getIdColumnValue(rs, 15);
						fsVersion = getSQLUtil().getStringColumnValue(rs, 16);
						fsSize = rs.getDouble(17);
						fsRefreshDate = getSQLUtil().getDateColumnValue(rs, 18);
						etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 19);						
					}
					else if (filterType.equals(DataFilterType.COMPLEX)) {
						fsId = getSQLUtil().getIdColumnValue(rs, 14);
						fsVersion = getSQLUtil().getStringColumnValue(rs, 15);
						fsSize = rs.getDouble(16);
						fsRefreshDate = getSQLUtil().getDateColumnValue(rs, 17);
						etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 18);
					}
					else if (filterType.equals(DataFilterType.SUBSETTING)) {
						fsId = getSQLUtil().getIdColumnValue(rs, 14);
						fsVersion = getSQLUtil().getStringColumnValue(rs, 15);
						fsSize = rs.getDouble(16);
						fsRefreshDate = getSQLUtil().getDateColumnValue(rs, 17);
						etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 18);						
					}
					// A filter subset exists only when a non-empty version string is stored.
					if ( !getSQLUtil().isNullOrEmpty(fsVersion)) {
						// data filter has valid FilterSubset
						fs = new FilterSubset(fsId, fsVersion, fsSize, fsRefreshDate, etlRefreshDate);
					}
				}
			}
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching filter subset information for : " + fid);

		}
		finally {
			getSQLUtil().closeStatement(stmt);
		}

		return fs;

	}

	/**
	 * Given a Collection of DataFilter ID objects, return a Map, where:
	 * <UL>
	 * <LI>Key = DataFilterType</LI>
	 * <LI>Value = Collection of DataFilter ID objects of that type</LI>
	 * </UL>
	 * For a non-empty Collection the Map contains a key for each of the PRODUCT, CLAIM,
	 * SIMPLE, COMPLEX and SUBSETTING types.
	 * 
	 * @param dataFilterIds
	 * @return Map
	 */
	public Map groupDataFilterIdsByType(Collection dataFilterIds) {
		Map idsByType = new HashMap();
		if (dataFilterIds != null && !dataFilterIds.isEmpty()) {
			// Each of the five keys is present, mapped to a possibly empty set. A null or empty
			// input gives an empty map with no keys.
			Collection idsOfType = getDataFilterIdsOfType(DataFilterType.PRODUCT, dataFilterIds);
			idsByType.put(DataFilterType.PRODUCT, idsOfType);
			idsOfType = getDataFilterIdsOfType(DataFilterType.CLAIM, dataFilterIds);
			idsByType.put(DataFilterType.CLAIM, idsOfType);
			idsOfType = getDataFilterIdsOfType(DataFilterType.SIMPLE, dataFilterIds);
			idsByType.put(DataFilterType.SIMPLE, idsOfType);
			idsOfType = getDataFilterIdsOfType(DataFilterType.COMPLEX, dataFilterIds);
			idsByType.put(DataFilterType.COMPLEX, idsOfType);
			idsOfType = getDataFilterIdsOfType(DataFilterType.SUBSETTING, dataFilterIds);
			idsByType.put(DataFilterType.SUBSETTING, idsOfType);

			// TODO Add other filter types
		}

		return idsByType;
	}

	/**
	 * Given a Collection of DataFilter ID objects, return a <code>Collection</code> of DataFilter ID objects whose prefix matches the DataFilterType
	 * specified.
	 * 
	 * @param ftype
	 * @param dataFilterIds
	 * @return Collection of DataFilter ID objects whose prefix matches specified DataFilterType
	 */
	public Collection getDataFilterIdsOfType(DataFilterType ftype, Collection dataFilterIds) {
		LinkedHashSet idsOfType = new LinkedHashSet();
		if (ftype != null && dataFilterIds != null && !dataFilterIds.isEmpty()) {
			Iterator itr = dataFilterIds.iterator();
			while (itr.hasNext()) {
				ID fid = (ID) itr.next();
				// Null entries are skipped. Every other entry must be a data filter ID, since its
				// type is compared without a null check.
				if (fid != null && IDHelper.getDataFilterTypeFromFilterId(fid).equals(ftype)) {
					idsOfType.add(fid);
				}
			}
		}
		return idsOfType;
	}

	/**
	 * Return the ETL refresh date and time stored for the specified filter ID.
	 * 
	 * @param fid
	 * @return ETL refresh date and time for this filter ID, or null if none is stored
	 */

	public Date readETLDateAndTime(ID fid) throws WarrantyException {

		if (fid == null) {
			throw new IllegalArgumentException("null fid");
		}

		DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(fid);

		String sql = null;
		int etlDateTimeIdx = -1;
		// Column 19 is used for simple filters and 18 for complex and subsetting ones, as in
		// readDataFilter. Other types return null without a query. fid must be a data filter ID,
		// since ftype is dereferenced.
		if (ftype.equals(DataFilterType.SIMPLE)) {
			sql = "userdl.select.SDS";
			etlDateTimeIdx = 19;
		}
		else if (ftype.equals(DataFilterType.COMPLEX)) {
			sql = "userdl.select.CDS";
			etlDateTimeIdx = 18;
		}
		else if (ftype.equals(DataFilterType.SUBSETTING)) {
			sql = "userdl.select.SUBSETTING";
			etlDateTimeIdx = 18;
		}

		Date etlDateAndTime = null;

		if (sql != null) {
			Statement stmt = null;

			try {
				stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, "userdl.where.ID.eq", new Object[] {fid});
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) { // expect to get single row
					etlDateAndTime = getSQLUtil().getDateColumnValue(rs, etlDateTimeIdx);
				}
			}
			catch (SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating ETL refresh date and time: " + fid, e);
			}
			finally {
				getSQLUtil().closeStatement(stmt);
			}
		}

		return etlDateAndTime;
	}

	/**
	 * Return true if the filter subset version passed in is valid, false
	 * otherwise.
	 * @param fs filter subset to test for existence 
	 * 
	 * @return true if the filter subset exists, false otherwise
	 * @throws WarrantyException
	 */

	public boolean filterSubsetExists(FilterSubset fs) throws WarrantyException {
		boolean rv = false;
		if (fs != null && fs.getId() != null && !getSQLUtil().isNullOrEmpty(fs.getVersion())) {
			DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(fs.getId());

			String sql = null;
			// Only simple and complex filters are counted; any other ID returns false.
			if (ftype.equals(DataFilterType.SIMPLE)) {
				sql = "userdl.count.SDS.FilterSubsetByIdAndVersion";
			}
			else if (ftype.equals(DataFilterType.COMPLEX)) {
				sql = "userdl.count.CDS.FilterSubsetByIdAndVersion";
			}

			if (sql != null) {
				Statement stmt = null;

				try {
					stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, new Object[] {fs.getId(), fs.getVersion()}, null, null);
					ResultSet rs = stmt.getResultSet();
					Integer count = getSQLUtil().getCountValue(rs);
					rv = ((count != null) && count.intValue() > 0);
				}
				catch (SQLException e) {
					throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem checking filter subset existence: " + fs, e);
				}
				finally {
					getSQLUtil().closeStatement(stmt);
				}
			}
		}

		return rv;
	}
	
	/**
	 * A selection already flagged inaccessible makes the whole group inaccessible without a query.
	 * Otherwise variable IDs from all attribute and build-option input fields are pooled. With
	 * none the group is accessible; else every unique variable must be counted accessible.
	 * V1,V2,V1 reduce to two IDs, so the count must be 2.
	 */
	protected boolean areFilterComponentsAccessible( List<DataSelection> productOrEventSelections ) throws SQLException
    {
        boolean hasAccess = false;
 
        List<ID>  variableIds = new ArrayList<ID>(2);
        for( int index = 0; index < productOrEventSelections.size(); index++ ) 
        {
            DataSelection ds = productOrEventSelections.get( index );
            
            /*
             * The accessibility of a data selection may already have been computed;
             * if one (or more) individual data selection is not accessible, the
             * whole group is not accessible
             */
            if (!ds.isAccessible())
                return false;

            List inFields = ds.getInputFields();
            if( inFields != null && !inFields.isEmpty() ) 
            {
               
                for( int fIndex = 0; fIndex < inFields.size(); fIndex++ )
                {
                    Object field = inFields.get(fIndex);

                    if( field instanceof DataSelectionAttribute ) 
                    {
                        List fieldVarIds = ( (DataSelectionAttribute) field ).getVariableIds();
                        variableIds.addAll(fieldVarIds);
                    }
                    else if( field instanceof ProductBuildOption )
                    {
                        ID pboVarId = ((ProductBuildOption) field).getId();
                        variableIds.add( pboVarId );
                    }
                }
                
            }
        }

        if( variableIds.isEmpty() )
        {
            // no variables on that side of the selection, so allow access
            hasAccess = true;
        }
        else {
            List<String> uniqueVariableIds = removeDuplicateVars(variableIds);
            int accessCount = getAccessibleCount(uniqueVariableIds);
            if (accessCount == uniqueVariableIds.size())
                hasAccess = true;
        }

        return hasAccess;
    }
	
	
	/**
	 * Returns true when all the "sub"-dataselections are accessible, false otherwise
	 * 
	 * @param subsetDataSelections
	 * @param checkHierarchy
	 * @return true when all the "sub"-dataselections are accessible, false otherwise
	 * 
	 * @throws SQLException
	 * @throws WarrantyException
	 */
	protected boolean areSubsetFilterComponentsAccessible( List<SubsettingDataFilter> subsetDataSelections, boolean checkHierarchy ) 
	throws SQLException, WarrantyException
    {
        // Stops at the first inaccessible filter. hasAccess starts false, so an empty list yields
        // false. areSubsettingDataFiltersAccessible only calls this with a non-empty list.
        boolean hasAccess = false;

        List<String>  variableNames = new ArrayList(2);
        for( int index = 0; index < subsetDataSelections.size(); index++ ) 
        {
        	SubsettingDataFilter subDF = subsetDataSelections.get( index );
            hasAccess = isSubsetFilterAccessible( subDF );
            if (!hasAccess)
                break;
        }

        // The parent hierarchy is checked only when every subset filter passed on its own.
        if (hasAccess && checkHierarchy)
        {
            // compute the state of the parent filters for all the top level subset filters
            hasAccess = areParentForSubsetFiltersAccessible( subsetDataSelections );
        }

        return hasAccess;
    }
	
	/**
	 * Returns true when all the parent dataselections from the hierarchy of all the subset filters received as parameter
	 * are accessible, false otherwise
	 * 
	 * @param subsetDataSelections
	 * @return
	 * @throws SQLException
	 * @throws WarrantyException
	 */
	private boolean areParentForSubsetFiltersAccessible( List<SubsettingDataFilter> subsetDataSelections ) 
	throws SQLException, WarrantyException
    {
        boolean hasAccess = false;

        for( int index = 0; index < subsetDataSelections.size(); index++ ) 
        {
        	SubsettingDataFilter subDF = subsetDataSelections.get( index );
        	// Each subset filter's topmost parent is loaded with all its components, and the
        	// accessibility flags are written onto them. This can come back into the subset check
        	// through setAccessibilityOnFilterComponents.
        	ID parentFilterId = getParentFilterID( subDF );
            Collection components = readDataFilterComponents( parentFilterId );
            hasAccess = setAccessibilityOnFilterComponents( components );
            if (!hasAccess)
                break;
        }

        return hasAccess;
    }
	
	/**
	 * Returns the "parent" datafilter id for the hierarchy of this "subsetDataFilter"
	 * 
	 * @param subsetDataFilter
	 * @return
	 * @throws SQLException
	 */
	private ID getParentFilterID( SubsettingDataFilter subsetDataFilter ) throws SQLException  
	{
		// walk up the filter hierarchy until the topmost parent is reached
		NodeId_FilterId combination = getParentFilterID( subsetDataFilter.getId().getInternalRep() );
		
		String parentNodeId = combination.getParentNodeId();
		// Walks upward while the row names a non-blank parent node, each step looking up the
		// filter definition ID from the previous step. Every definition along the chain is
		// expected to have a row.
		while (parentNodeId != null && parentNodeId.trim().length() > 0)
		{
			combination = getParentFilterID( combination.getFilterDefinitionId() );
			parentNodeId = combination.getParentNodeId();
		}
		
		ID parentFilterId = new ID( combination.getFilterDefinitionId() );
        return parentFilterId;
	}
	
	/**
	 * Get the parent node and parent filter definition id for the "definitionId" received as parameter
	 * 
	 * @param definitionId
	 * @return
	 * @throws SQLException 
	 */
	private NodeId_FilterId getParentFilterID( String definitionId ) throws SQLException
	{
		Statement stmt = null;
		NodeId_FilterId combination = null;
		try
        {
    	    stmt = getSQLUtil().executePreparedStatement( getSqlConnection(), "userdl.select.TOPMOST_PARENT_DEFINTION_ID", null, 
    	    		                                      "userdl.where.TOPMOST_PARENT_DEFINTION_ID", 
    	    		                                      new Object[] { definitionId }, false );

            ResultSet rs = stmt.getResultSet();
            // Returns null when no row matches the definition ID. SQL errors propagate unwrapped.
            if (rs.next())
            {
            	String parentNodeId = getSQLUtil().getStringColumnValue( rs, 1 );
            	String parentFilterId = getSQLUtil().getStringColumnValue( rs, 2 );
                combination = new NodeId_FilterId( parentNodeId, parentFilterId );
            }
        }
        finally
        {
            getSQLUtil().closeStatement( stmt );
        }
		
		return combination;
	}
	
	/**
	 * Check if the subset filtering is accessible for the current user
	 * 
	 * @param subDF
	 * @return
	 * @throws SQLException
	 */
	protected boolean isSubsetFilterAccessible( SubsettingDataFilter subDF ) 
	throws SQLException
    {
	    // Only the first data source of the filter is used. With none, options are built with a
	    // null data source ID.
	    Set dataSources = subDF.getDataSources();
	    Iterator iterator = dataSources.iterator();
	    ID dataSourceId = null;
	    if (iterator.hasNext())
	    {
	        DataSource ds = (DataSource)iterator.next();
	        dataSourceId = ds.getId();
	    }
	    
        boolean hasAccess = false;

    	List<SubsetDataTypeOption> filterOptions = getSubsetDataTypeOptions( subDF, dataSourceId );

		if (filterOptions != null && !filterOptions.isEmpty())
    	{
			// Only variable names are sent to the query; the returned rows are then compared
			// option by option.
			List<String> varNames = new ArrayList<String>(filterOptions.size());
			for( int index = 0; index < filterOptions.size(); index++ ) 
			{
				SubsetDataTypeOption option = filterOptions.get(index);
				varNames.add( option.getVariableName() );
			}
		
    		List<SubsetDataTypeOption> accessibleOptions = getAccessibleSubsetDataTypeOptions( varNames );
    		
    		int filterOptionsSize = filterOptions.size();
    		
    		// Access needs at least as many accessible rows as filter options, and every filter
    		// option must equal one of them under SubsetDataTypeOption.equals. A filter with no
    		// stored options counts as accessible.
    		if (!accessibleOptions.isEmpty() && accessibleOptions.size() >= filterOptionsSize )
    		{
	    	    for( int index = 0; index < filterOptionsSize; index++ ) 
	            {
	            	SubsetDataTypeOption filterOption = filterOptions.get(index);
	            	hasAccess = contains( accessibleOptions, filterOption );
	                if (!hasAccess)
	                    break;
	            }
    		}
    	}
    	else
    	{
    		hasAccess = true; /* no filter options to check */
    	}
    	

        return hasAccess;
    }
	
	private boolean contains( List<SubsetDataTypeOption> accessibleOptions, SubsetDataTypeOption filterOption )
	{
		boolean hasAccess = false;
		for (int accessibleOptionIndex = 0; accessibleOptionIndex < accessibleOptions.size(); accessibleOptionIndex++)
		{
			SubsetDataTypeOption accessibleOption = accessibleOptions.get(accessibleOptionIndex);
			if (accessibleOption.equals( filterOption ))
			{
				hasAccess = true;
				break;
			}
		}
		
		return hasAccess;
	}
	
	/**
	 * Determine the accessible subset dataTypeOptions among the received "varNames" parameter
	 * 
	 * @return
	 * @throws SQLException
	 */
	private List<SubsetDataTypeOption> getAccessibleSubsetDataTypeOptions( List<String> varNames ) 
	throws SQLException
	{
		List<SubsetDataTypeOption> options = new ArrayList<SubsetDataTypeOption>(varNames.size());
    	Statement stmt = null;
    	try
        {
    	    stmt = getSQLUtil().executePreparedStatement( getSqlConnection(), "secmap.select.variableNames.and.datasource", null,
    	    		"secmap.where.variableNames.and.datasource", new Object[] { varNames }, false );

            ResultSet rs = stmt.getResultSet();
            String varName = null;
            String dataSourceId = null;
            ID dsId = null;
            String dataType = null;
            String dataTypeDetail = null;
            while (rs.next())
            {
            	varName = rs.getString(1);
            	dataSourceId = rs.getString(2);
            	dsId = null;
            	if (dataSourceId != null && dataSourceId.trim().length() > 0)
            	    dsId = new ID( dataSourceId.trim() );
            	
            	dataType = rs.getString(3);
            	dataTypeDetail = rs.getString(4);
            	
            	SubsetDataTypeOption option = new SubsetDataTypeOption( dsId, varName, dataType, dataTypeDetail );
            	options.add( option );
            }
        }
        finally
        {
            getSQLUtil().closeStatement( stmt );
        }
		
		return options;
	}
	
	/**
	 * Retrieve the list of DataTypeOption in use by this subset dataselection among all the options
	 * available for this dataselection
	 * 
	 * @param subDF
	 * @return
	 * @throws SQLException
	 */
	private List<SubsetDataTypeOption> getSubsetDataTypeOptions( SubsettingDataFilter subDF, ID dataSourceId ) 
	throws SQLException
	{
		List<SubsetDataTypeOption> options = new ArrayList<SubsetDataTypeOption>(2);
		String reportingVarName = null;
    	String reportingVarDataType = null;
    	String reportingVarDataTypeDetail = null;
    	String alternateReportingVarName = null;
    	String alternateReportingVarDataType = null;
    	String alternateReportingVarDataTypeDetail = null;
    	String byVarName = null;
    	String byVarDataType = null;
    	String byVarDataTypeDetail = null;
		
    	Statement stmt = null;

    	boolean readAlternateRows = false;
		try
        {
    		String sql = getSQLUtil().getChildTableSQL( subDF.getId().getInternalRep(), "userdl.select.Subsetting_DataTypeOptions.reportingAndgroup.variables" );
    		stmt = getSQLUtil().executeStatement( getSqlConnection(), sql, null, null, null ); 

            ResultSet rs = stmt.getResultSet();
            while (rs.next())
            {
            	String name = rs.getString(1);
            	String value = rs.getString(2);
            	
	            // Settings come as name/value rows. Names are trimmed before matching; values are
	            // kept as stored. Names ending in PDATATYPE fill the data type, and the plain
	            // DATATYPE names fill the data type detail. Unknown names are ignored, and a
	            // repeated name keeps its last value.
	            if (name != null)
	            {
	            	if ("READALTROWS".equals(name.trim()) && "Y".equals( value ))
	            		readAlternateRows = true;
	            	
	            	if ("ALTPREVREPORTVAR".equals( name.trim() ))
	            	{
	            		alternateReportingVarName = value;
	            	}
	            	else if ("ALTPREVREPORTVARDATATYPE".equals( name.trim() ))
	            	{
	            		alternateReportingVarDataTypeDetail = value;
	            	}
	            	else if ("ALTPREVREPORTVARPDATATYPE".equals( name.trim() ))
	            	{
	            		alternateReportingVarDataType = value;
	            	}
	            	else if ("PREVREPORTVARDATATYPE".equals( name.trim() ))
	            	{
	            		reportingVarDataTypeDetail = value;
	            	}
	            	else if ("PREVREPORTVARPDATATYPE".equals( name.trim() ))
	            	{
	            		reportingVarDataType = value;
	            	}
	            	else if ("PREVBYVARDATATYPE".equals( name.trim() ))
	            	{
	            		byVarDataTypeDetail = value;
	            	}
	            	else if ("PREVBYVARPDATATYPE".equals( name.trim() ))
	            	{
	            		byVarDataType = value;
	            	}
	            	else if ("PREVREPORTVAR".equals( name.trim() ))
	            	{
	            		reportingVarName = value;
	            	}
	            	else if ("PREVBYVAR".equals( name.trim() ))
	            	{
	            		byVarName = value;
	            	}
	            }
            }
        }
        finally
        {
            getSQLUtil().closeStatement( stmt );
        }
		
		// When READALTROWS is "Y", the alternate reporting variable and its types replace the
		// primary ones. The By variable is then dropped, whatever PREVBYVAR held.
		if (readAlternateRows)
		{
			reportingVarName = alternateReportingVarName;
		    reportingVarDataType = alternateReportingVarDataType;
		    reportingVarDataTypeDetail = alternateReportingVarDataTypeDetail;
		    byVarName = null;
		    byVarDataType = null;
		    byVarDataTypeDetail = null;
		}
		
		SubsetDataTypeOption reportingVarOption = null;
		if (reportingVarName != null && reportingVarName.trim().length() > 0)
		{
			// Reporting variable names are comma-separated, while their types and details are
			// space-separated lists matched by position. Names "X,Y" with types "T1 T2" give
			// options (X,T1) and (Y,T2). A position missing from either list yields null for that
			// field.
			String[] names = reportingVarName.trim().split( "," ); 
			
			List<SubsetDataTypeOption> reportingVarOptions = new ArrayList<SubsetDataTypeOption>(names.length);
			String[] parentDataTypes = null;
			if (reportingVarDataType != null)
			    parentDataTypes = removeSingleOrDoubleSpaces(reportingVarDataType.trim());
             
			String[] dataTypeDetails = null;
			if (reportingVarDataTypeDetail != null)
				dataTypeDetails = removeSingleOrDoubleSpaces(reportingVarDataTypeDetail.trim());
				
			for (int index = 0; index < names.length; index++)
			{
				 reportingVarDataType = null;
				 reportingVarDataTypeDetail = null;
				 if (parentDataTypes != null && index < parentDataTypes.length)
					 reportingVarDataType = parentDataTypes[index];
					
			    if (dataTypeDetails != null && index < dataTypeDetails.length)
				      reportingVarDataTypeDetail = dataTypeDetails[index];
			    
				 reportingVarOption = new SubsetDataTypeOption( dataSourceId, names[index], reportingVarDataType, reportingVarDataTypeDetail );
				 options.add( reportingVarOption );
			}
		}
		
		SubsetDataTypeOption byVarOption = null;
		// A By variable name starting with "&" is not added as an option.
		if (byVarName != null && byVarName.trim().length() > 0 && !byVarName.startsWith( "&" ))
		{
			byVarOption = new SubsetDataTypeOption( dataSourceId, byVarName, byVarDataType, byVarDataTypeDetail );
			options.add( byVarOption );
		}

        return options;
    }
	
	/**
	 * Runs of exactly two spaces are collapsed to one first, then the result is split on single
	 * spaces. "A  B C" gives ["A","B","C"]. Null input returns null.
	 */
	private String[] removeSingleOrDoubleSpaces(String value)
    {
	    if (value != null)
	    {
	        String[] values = value.trim().split( "  " );
		    StringBuffer buffer = new StringBuffer();
		    int length = values.length;
		    for (int index = 0; index < length; index++)
		    {
		        buffer.append( values[ index ] );
		        if (index < length - 1)
		            buffer.append( " " );
		    }
		    
		    return buffer.toString().trim().split( " " );
	    }
	    return null;
    }
	
	/**
	 * Retrieve the list of variable ids referenced by the product selection or event selection ids received as parameter
	 * 
	 * @param pscOrEscIds
	 * @return list of variable id  - List<String> -  referenced by the specified ids
	 * @throws WarrantyException
	 */
	public List<String> getVariableIds( Collection<ID> pscOrEscIds ) throws WarrantyException
    {
	    List<String> varIds = new ArrayList<String>(1);
		try 
		{
	    	
	    	// Variable IDs from all selections are concatenated with duplicates kept, and any
	    	// exception is wrapped.
	    	Iterator<ID> iterator = pscOrEscIds.iterator();
		    while ( iterator.hasNext() ) 
		    {
				ID pscOrEscId = iterator.next();
				List<String> pscOrEscVariableIds = getVariablesIds( pscOrEscId, "userdl.select.PSCOrESC.Vars" );
				if ( !pscOrEscVariableIds.isEmpty() ) 
				{
					varIds.addAll( pscOrEscVariableIds );
				}
		    }
		    
		    return varIds;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new WarrantyException( ErrorCode.SQL_ERROR, "Error while retrieving the Product/Event selection variables ids [" + pscOrEscIds + "]", e );
		}
    }
	
	/**
	 * Retrieve the list of variable ids referenced by the product build option ids received as parameter
	 * 
	 * @param pboIds
	 * @return list of variable id  - List<String> -  referenced by the specified ids
	 * @throws WarrantyException
	 */
	public List<String> getVariableIdsForPBO( Collection<ID> pboIds ) throws WarrantyException
    {
	    List<String> varIds = new ArrayList<String>(1);
		try 
		{
		    Iterator<ID> iterator = pboIds.iterator();
		    while ( iterator.hasNext() ) 
		    {
			    ID pboId = iterator.next();
		        List<String> ids = getVariablesIds( pboId, "userdl.select.PBO.options" );
			    if ( !ids.isEmpty() ) 
			    {
				    varIds.addAll( ids );
			    }
		    }
		    
		    return varIds;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new WarrantyException( ErrorCode.SQL_ERROR, "Error while retrieving the Product build option variables ids [" + pboIds + "]", e );
		}
    }
	
	/**
	 * Drops null IDs and IDs with a blank internal representation. Keeps first-occurrence order
	 * and returns the trimmed internal representations.
	 */
	private List<String> removeDuplicateVars(List<ID> variableIds)
    {
	    List<String> result = new ArrayList<String>( variableIds.size() );
	    Map<ID, Boolean> store = new HashMap<ID, Boolean>();
	    for (int index = 0; index < variableIds.size(); index++)
	    {
	    	ID varId = variableIds.get(index);
	    	if (varId != null && store.get( varId ) == null)
	    	{
	    		String internalRep = varId.getInternalRep();
	    		if (internalRep != null && internalRep.trim().length() > 0)
	    		{
	    			store.put( varId, Boolean.TRUE );
	    		    result.add( internalRep.trim() );
	    		}
	    	}
	    }
	
	    return result;
    }
	
	/**
	 * Returns a Boolean value indicating whether the data filter is accessible or not.
	 * 
	 * It delegates to other methods the check on product and event selection components and on subset selection components for accessibility.
	 * 
	 * @param dataFilterId
	 * @return
	 * @throws WarrantyException
	 */
	public Boolean isDataFilterAccessible( ID dataFilterId ) throws WarrantyException 
	{
		Boolean result = Boolean.FALSE;
		
		try 
		{
			
			// read the ids of all filter components (including composite filters)
			Collection componentIds = readDataFilterComponentIds( dataFilterId );
			if (componentIds == null)
			{
				result = Boolean.TRUE;
				return result;
			}			

			// group the sub-filter components by namespace (i.e. by type of filters)
			Map componentIdsByType = groupDataFilterIdsByType( componentIds );
			if (componentIdsByType == null)
			{
				return result;
			}			

			// get the Products
			Collection<ID> pscIds = (Collection<ID>) componentIdsByType.get( DataFilterType.PRODUCT );

			// get the Events
			Collection<ID> escIds = (Collection<ID>) componentIdsByType.get( DataFilterType.CLAIM );
			
			// get the SUBSETTING filters
		    Collection<ID> subsettingIds = (Collection<ID>) componentIdsByType.get( DataFilterType.SUBSETTING );
			if (subsettingIds != null)
			{
				Iterator<ID> subsettingIterator = subsettingIds.iterator();
				List<SubsettingDataFilter> subsettingFilters = new ArrayList<SubsettingDataFilter>(1);
				while (subsettingIterator.hasNext())
				{
					DataFilter filter = readDataFilter( subsettingIterator.next() );
					if (filter != null && DataFilterType.SUBSETTING.equals( filter.getType() ))
						subsettingFilters.add( (SubsettingDataFilter) filter );
				}
				
				// Parents are not walked here, because the parent's own product and claim
				// components are already in componentIds and are checked below.
				boolean areSubsettingFiltersAccessible = areSubsettingDataFiltersAccessible( subsettingFilters, false /* the parent components are checked below */ );
			    if ( !areSubsettingFiltersAccessible )
			    {
			    	// exit here, because at least one subsetting filter contain components which cannot be read by the current user.
			    	return Boolean.FALSE;
			    }
			}
			    
			// combine the sets of product and event IDs:
			pscIds.addAll( escIds );
			// get list of variables assigned to these product and/or event selections
			List<String> pscOrEscVarIds = getVariableIds( pscIds );
			List<String> pboVarIds = null;
			if ( !pscOrEscVarIds.isEmpty() ) 
			{
				// Reached only when variables were found, so pscIds is non-empty, as
				// getProductBuildOptionIdentifiers requires. Build options are checked only when
				// the selections themselves have variables; otherwise the filter counts as
				// accessible.
				List<ID> pboIds = getProductBuildOptionIdentifiers( pscIds );
				pboVarIds = getVariableIdsForPBO( pboIds );
				if ( pboVarIds != null && !pboVarIds.isEmpty() )
				{
					pscOrEscVarIds.addAll( pboVarIds );
				}
				
				// Now consolidate unique variable IDs:
				pscOrEscVarIds = removeDuplicateVars2( pscOrEscVarIds );
				int accessCount = getAccessibleCount( pscOrEscVarIds );
				if (accessCount == pscOrEscVarIds.size())
					result = Boolean.TRUE;
				
				return result;
			}
			return Boolean.TRUE;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new WarrantyException( "Error while trying to check the access to filter id [" + dataFilterId + "]", e );
		}
	}
	
	/**
	 * Checks access over a complete collection of dataselection components and
	 * stores the result on the product, event and subset selections found.
	 * 
	 * @param components
	 * @return
	 * @throws WarrantyException
	 */
	public boolean setAccessibilityOnFilterComponents(Collection components) throws WarrantyException
    {
        List<DataSelection> productOrEventSelections = new ArrayList<DataSelection>(2);
        List<SubsettingDataFilter> subsetDataSelections = new ArrayList<SubsettingDataFilter>(1);
        Iterator<DataSelection> iterator = components.iterator(); 
        while( iterator.hasNext() ) 
        {
            DataFilter filter = iterator.next();
            // Only product, claim and subsetting components are checked. Simple and complex
            // filters in the collection are skipped.
            if (isProductOrEventSelection( filter ))
            {
                productOrEventSelections.add( (DataSelection) filter );
            }
            else if (isSubsetDataSelection( filter ))
            {
                subsetDataSelections.add( (SubsettingDataFilter) filter );
            }
        }

        // actually compute if a subgroup of filters have their required read permission(s)
        boolean hasAccessToProductOrEventSelection = areDataFiltersAccessible( productOrEventSelections );
        
        // save the "hasAccessToProductOrEventSelection" local validity result in all the local product and event selections
        for( int index = 0; index < productOrEventSelections.size(); index++ ) 
        {
            DataSelection ds = productOrEventSelections.get( index );
            // Every product and claim selection gets the same group result, not a per-selection
            // one.
            ds.setAccessible( hasAccessToProductOrEventSelection );
        }
        
        /*
         * when productOrEventSelections.isEmpty() is "true" then the parent
         * filters of the subset filters still need to be checked for
         * accessibility & read permissions
         */
        boolean checkHierarchy = productOrEventSelections.isEmpty();
        
        // actually compute if a subgroup of filters have their required read permission(s)
        boolean hasAccessToSubset = areSubsettingDataFiltersAccessible( subsetDataSelections, checkHierarchy );

        // save the "hasAccessToSubset" local validity result in all the local subset filters
        for( int index = 0; index < subsetDataSelections.size(); index++ ) 
        {
            SubsettingDataFilter df = subsetDataSelections.get( index );
            df.setAccessible( hasAccessToSubset );
        }
        
        boolean hasAccess = false;
        // Both groups must pass, and an empty group counts as passing.
        if (hasAccessToProductOrEventSelection && hasAccessToSubset)
            hasAccess = true;

        /*
         * return the aggregate status over the complete "dataselection"
         */
        return hasAccess;
    }
	
	
	/*
	 * These methods below perform actual data access over groups of different kind 
	 * of data selection.
	 */
	
	/**
	 * Helper method used to read and apply accessibility rules on top of the "productOrEventSelections" list 
	 * received as parameter 
	 * 
	 * @param productOrEventSelections List<DataSelection> - list of product and / or event selections
	 * @return true when all the dataselections contained in the list received as parameter is accessible,
	 *         false otherwise.
	 * @throws WarrantyException
	 */
	protected boolean areDataFiltersAccessible( List<DataSelection> productOrEventSelections ) 
	throws WarrantyException 
	{
		boolean hasAccess = false;
		
    	try 
		{
    	    // An empty list counts as accessible. Any failure, including SQL errors, is rethrown
    	    // as a WarrantyException.
    	    if ( !productOrEventSelections.isEmpty() ) 
    	    {
    	        hasAccess = areFilterComponentsAccessible( productOrEventSelections );
    	    }
    	    else
    	    {
    	        hasAccess = true;
    	    }

    	    return hasAccess;
		}
		catch ( Exception exp ) 
		{
			throw new WarrantyException( ErrorCode.SQL_ERROR, "Error while checking read permission on  dataselections [: " + productOrEventSelections + "]", exp );
		}
    }

	/**
	 * Entry point for delegating processing on the whole "subsetDataSelections" collection 
	 * 
	 * @param subsetDataSelections list of the subset dataselections to check against read permissions.
	 * @param checkHierarchy whether the parent dataselection components of the subset filters
	 *        are checked as well.
	 * 
	 * @return true when all the dataselections in the list received as parameter is accessible, false otherwise.
	 * @throws WarrantyException
	 */
	protected boolean areSubsettingDataFiltersAccessible( List<SubsettingDataFilter> subsetDataSelections,
			                                          boolean checkHierarchy ) 
	throws WarrantyException 
	{
		boolean hasAccess = false;
		
    	try 
		{
		    if ( !subsetDataSelections.isEmpty() ) 
		    {
		        hasAccess = areSubsetFilterComponentsAccessible( subsetDataSelections, checkHierarchy );
		    }
		    else
		    {
		        hasAccess = true;
		    }

		    return hasAccess;
		}
		catch ( Exception exp ) 
		{
			throw new WarrantyException( ErrorCode.SQL_ERROR, "Error while checking read permission on  subset dataselections [: " + subsetDataSelections + "]", exp );
		}
    }

	protected boolean isSubsetDataSelection( DataFilter filter )
    {
        boolean isSubsetDataSelection = false;
        DataFilterType fType = filter.getType();
        if (DataFilterType.SUBSETTING.equals( fType ))
        	isSubsetDataSelection = true;
        
        return isSubsetDataSelection;
    }

	protected boolean isProductOrEventSelection( DataFilter filter )
    {
        boolean isProductOrEventSelection = false;
        DataFilterType fType = filter.getType();
        if (DataFilterType.PRODUCT.equals( fType ) || DataFilterType.CLAIM.equals( fType ))
        	isProductOrEventSelection = true;
        
        return isProductOrEventSelection;
    }
}
