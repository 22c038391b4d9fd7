/*
 * Derives, for one data selection, the values that query generation needs for each data item:
 * unique names, hierarchy and dimension names, labels, the all-member name, accessibility,
 * visibility and an MDX variable. It stores them in a map keyed by label plus expression or
 * structure text. The constructor does all the work in a fixed order: it checks the metadata
 * interface, resolves the model and measure caption, records result labels, runs buildFilterLists,
 * then runs buildOLAPDataItemComponents. Filter pass results (the DDL expression list and the
 * generated values for filtered items that are not results) must exist before result items are
 * processed. The public getters only read back what the constructor stored.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OLAPValues {

	/**
	 * Static, so shared by every instance; it serializes the getLevels and getHierarchy calls made
	 * on the metadata interface.
	 */
	private static final Object _lock = new Object();

	/**
	 * Measure caption from MDXGenerationUtil.getLocalMeasure. It is the default hierarchy and
	 * dimension name for measure items and the label given to measure MDX variables.
	 */
	private String _measureName = null;

	private DataSelection _dataSelection;
	
	/**
	 * Used only to time buildOLAPDataItemComponents when its debug level is on.
	 */
	static final Logger _perfCLogger = LogManager.getLogger("com.ralnoro.iquery.perf.Connections");

	/**
	 * Labels of the non-null result items, filled before the filter pass. isDataItemOrphaned
	 * checks this list with an exact, case-sensitive match.
	 */
	private List<String> _resultItemLabels = new ArrayList<String>();

	/**
	 * Singleton whose metadata interface is set in the constructor; getUniqueName uses it to build
	 * dimension and hierarchy expressions.
	 */
	private OLAPServerUtilities olapServerUtil = null;

	private BusinessModel _businessModel;

	private MetadataInterface _metadataInterface = null;

	/**
	 * Set by the first time hierarchy found. After that, later items skip time detection, so the
	 * time names always describe the first time item processed.
	 */
	private boolean _isTimePresent = false;

	/**
	 * Keyed by getKey(dataItem). Items with equal label and structure (or equal label and
	 * expression text) share a key, so the one processed later replaces the earlier one.
	 */
	private Map<String, OLAPGeneratedItem> _olapValuesAppliedForEachDataItem;
	
	/**
	 * Holds the keyed lists of filter results (slicer labels, MDX and DDL filters, DDL data items,
	 * totaled items, prompt roots), each selected by an OLAPItemType.
	 */
	private OLAPGeneratedCollection _olapGeneratedLists = null;

	// Filters used (see filterists of mdx an ddl filters
	private IdentityList _filterListOfDataItem;		

	/**
	 * For a regular time hierarchy this is its unique name. For a resource-aware string expression
	 * it is the hierarchy name from BusinessQueryOLAPUtil.
	 */
	private String _timeHierName;

	/**
	 * Starts as the time hierarchy unique name; buildTimeHierarchyName then replaces it with the
	 * unique name of the top level. It stays null until a time item is found.
	 */
	private String _timeHierUName = null;

	private String _timeTopLevelName;

	private static final Logger logger = LogManager
			.getLogger(OLAPValues.class);

	/**
	 * Every error-logging guard in this class checks this level.
	 */
	private static final Level ERROR_LEVEL = Level.ERROR;

	/**
	 * Builds every generated value at once. Throws GenerationException when the metadata interface
	 * is null or when any filter or item cannot be resolved.
	 */
	public OLAPValues(MetadataInterface metaI,
			List<DataItem> resultItems, DataSelection model)
			throws GenerationException {
		// The cube name is read first so that the null-interface error message can include it.
		String cubeName = OLAPConnectionInfoUtil.getCubeName(model);
		// A null interface stops construction with a message listing the cube name, the selection
		// identity and the resource text.
		if (metaI == null) {
			String message = IQDataServicesResourceBundle
					.getStringResource("OLAPConnectionInfoUtilBadMetaI.txt");
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, new Object[] {
							cubeName, model.getIdentityString(), message });
			throw new GenerationException(msF);
		}
		_metadataInterface = metaI;
		olapServerUtil = OLAPServerUtilities.getInstance();
		olapServerUtil.setMetadataInterace(metaI);
		_dataSelection = model;
		_olapValuesAppliedForEachDataItem = new HashMap<String, OLAPGeneratedItem>();
		// A selection without a business model falls back to its base model, so the measure
		// caption and hierarchy lookups always have a model.
		_businessModel = _dataSelection.getBusinessModel();
		_olapGeneratedLists =  new OLAPGeneratedCollection();
		if (_businessModel == null) {
			_businessModel = _dataSelection.getBaseModel();
		}
		_measureName = MDXGenerationUtil.getLocalMeasure(_businessModel,
				_metadataInterface);
		// Labels must be collected before buildFilterLists, because that pass asks
		// isDataItemOrphaned whether each filtered item is also a result item.
		Iterator<DataItem> resultItemIterator = resultItems.iterator();
		while (resultItemIterator.hasNext()) {
			DataItem resultItem = resultItemIterator.next();
			if (resultItem != null) {
				String checkLabel = resultItem.getLabel();
				_resultItemLabels.add(checkLabel);
			}
		}
		// The filter pass runs first. It fills _filterListOfDataItem, which isAllMemberAccessible
		// reads while result items are processed with checkAccessible set to true.
		buildFilterLists(resultItems, cubeName);
		buildOLAPDataItemComponents(resultItems,
				_olapValuesAppliedForEachDataItem, true, cubeName);
	}

	/**
	 * Empties the item map, the label list and the generated lists. After this, getOLAPValue
	 * returns "" for every item.
	 */
	public void release() {
		_olapValuesAppliedForEachDataItem.clear();
		_resultItemLabels.clear();
		_olapGeneratedLists.release();
	}

	public String getMeasureCaption() {
		return _measureName;
	}

	/**
	 * Get list of DDL filters for given selection.
	 */
	public static List<String> getDDLFilterList(DataSelection model)
			throws GenerationException {
		// Builds the full list: each matching filter is added in effective-filter order.
		return getDDLFilterList(model, false);
	}

	/**
	 * Test if given selection uses one or more DDL filters applied, without
	 * building whole list of applied filters.
	 */
	public static boolean isDLLFiltered(DataSelection model)
			throws GenerationException {
		// With justOne set, the list holds at most one entry, so a non-zero size means at least
		// one DDL-type filter exists.
		return getDDLFilterList(model, true).size() != 0;
	}

	/**
	 * Workhorse: find all filters that apply to results of the selection. If
	 * justOne is true, then method returns when first filter is found.
	 */
	private static List<String> getDDLFilterList(DataSelection model,
			boolean justOne) throws GenerationException {
		// Keeps member filters (other than business-group ones) and the four time filter kinds, as
		// their toString text. Slicer, old by-group and non-base filters are left out.
		List<String> filterListForDDL = new ArrayList<String>();
		// Effective filters are visited in the order the selection returns them; with justOne the
		// scan stops at the first kept filter.
		for (FilterItem filterItemDefinition : model.getEffectiveFilters()) {
			String filterId = "";
			try {
				filterId = filterItemDefinition.getID();
			} catch (InvalidIDException e) {
				if (logger.isEnabled(ERROR_LEVEL))
					logger.error(e.getLocalizedMessage(), e);
				// An unreadable filter ID aborts the whole scan, not just this filter.
				throw new GenerationException(e.getLocalizedMessage());			
			}
			boolean isOldByGroup = false;
			ExpressionInterface filterExpression = filterItemDefinition
					.getExpression();
			DataItem filterDataItem = null;
			// Only BaseFilterExpression filters can be DDL filters; everything else is skipped
			// silently.
			if (!(filterExpression instanceof BaseFilterExpression)) {
				continue;
			}
			BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
			ExpressionInterface whatToCompare = baseFilter.getWhatToCompare();
			// Follows a chain of references down to the underlying data item. For example,
			// reference A to reference B to item C ends with filterDataItem set to C.
			while (whatToCompare instanceof DataItemReference) {
				filterDataItem = ((DataItemReference) whatToCompare)
						.getBaseDataItem();
				whatToCompare = filterDataItem;
			}
			if (whatToCompare instanceof DataItem) {
				filterDataItem = (DataItem) whatToCompare;
			}

			// The compared expression resolved to no data item, so the scan fails rather than
			// skipping the filter.
			if (filterDataItem == null) {
				logger.error("Filter data item is null");
				MessageFormatter mft = IQDataServicesResourceBundle
						.getMessageFormatter("OLAPValuesBadType.txt");
				throw new GenerationException(mft);
			}

			// Only member filters can be the old by-group kind, and those are treated like slicers
			// below.
			if (filterExpression instanceof MemberFilterExpression) {
				isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(
						filterExpression, model, filterId, filterItemDefinition);
			}
			// Slicer and old by-group filters are excluded here. buildFilterLists routes them to
			// the MDX filter list instead.
			if (filterExpression instanceof SlicerFilterExpression
					|| isOldByGroup) {
				continue;
			}

			// Business-group member filters fail this test and match none of the time branches, so
			// they are never added.
			if (filterExpression instanceof MemberFilterExpression
					&& !(filterExpression instanceof BusinessGroupMemberFilterExpression)) {
				BaseFilterExpression memberFilterExpression = (MemberFilterExpression) filterExpression;
				filterListForDDL.add(memberFilterExpression.toString());
				if (justOne)
					break;
			} else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
				BaseFilterExpression timeFilterFirstLastPeriodsExpression = (TimeFilterFirstLastPeriodsExpression) filterExpression;
				filterListForDDL.add(timeFilterFirstLastPeriodsExpression
						.toString());
				if (justOne)
					break;
			} else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
				BaseFilterExpression timeFilterNParallelPeriodsExpression = (TimeFilterNParallelPeriodsExpression) filterExpression;
				filterListForDDL.add(timeFilterNParallelPeriodsExpression
						.toString());
				if (justOne)
					break;
			} else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
				BaseFilterExpression timeFilterNPeriodsExpression = (TimeFilterNPeriodsExpression) filterExpression;
				filterListForDDL.add(timeFilterNPeriodsExpression.toString());
				if (justOne)
					break;
			} else if (filterExpression instanceof TimeRangeFilterExpression) {
				BaseFilterExpression timeRangeFilterExpression = (TimeRangeFilterExpression) filterExpression;
				filterListForDDL.add(timeRangeFilterExpression.toString());
				if (justOne)
					break;
			}
		}
		return filterListForDDL;
	}

	/**
	 * Sorts each effective filter into one of three groups: slicer plus MDX list, DDL lists, or
	 * MDX list only. For DDL filters it also records the filtered data item, its expression, and
	 * whether totals apply.
	 */
	private void buildFilterLists(List<DataItem> resultItems, String cubeName)
			throws GenerationException {
		// The identity list is rebuilt on each call; isFilterDDLApplied tests membership in it by
		// object identity.
		_filterListOfDataItem = new IdentityList();

		for (FilterItem filterItemDefinition : _dataSelection
				.getEffectiveFilters()) {
			String filterId = "";
			try {
				filterId  = filterItemDefinition.getID();
			} catch (InvalidIDException e) {
				if (logger.isEnabled(ERROR_LEVEL))
					logger.error(e.getLocalizedMessage(), e);
				throw new GenerationException(e.getLocalizedMessage());				
			}
			boolean isOldByGroup = false;
			ExpressionInterface filterExpression = filterItemDefinition
					.getExpression();
			DataItem filterDataItem = null;
			// The compared expression before any reference is resolved, cast directly to DataItem.
			// It is used only to confirm that both forms are present.
			DataItem actualDataItem = null;
			Role role = null;
			try {
				if (filterExpression instanceof BaseFilterExpression) {
					BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
					ExpressionInterface whatToCompare = baseFilter
							.getWhatToCompare();
					// The role comes from the first reference in the chain that has one; otherwise
					// it comes from the base item it points to.
					while (whatToCompare instanceof DataItemReference) {
						if (role == null)
							role = _dataSelection
									.getResultItemRole((DataItemReference) whatToCompare);
						filterDataItem = ((DataItemReference) whatToCompare)
								.getBaseDataItem();
						if (role == null)
							role = _dataSelection
									.getResultItemRole(filterDataItem);
						whatToCompare = filterDataItem;
					}
					if (whatToCompare instanceof DataItem) {
						filterDataItem = (DataItem) whatToCompare;
						if (role == null)
							role = _dataSelection
									.getResultItemRole(filterDataItem);
						actualDataItem = (DataItem) baseFilter
								.getWhatToCompare();
						// Either form missing ends generation with the bad-type message.
						if (filterDataItem == null || actualDataItem == null) {
							if (logger.isEnabled(ERROR_LEVEL))
								logger.error(filterExpression.toString());
							GenerationException e = new GenerationException(
									IQDataServicesResourceBundle
											.getStringResource("OLAPValuesBadType.txt"));
							throw e;
						}
						// Still no role: fall back to the first result item whose label matches
						// the filtered item's label, ignoring case. For example, "region" matches
						// a result labelled "Region".
						if (role == null) {
							List<DataItem> items = _dataSelection.getResultItems();
							String label1 = filterDataItem.getLabel();
							for(DataItem item : items) {
								String label2 = item.getLabel();
								if(label1.equalsIgnoreCase(label2)) {
									role = _dataSelection
											.getResultItemRole(item);
									break;
								}
							}								
						}
					} else {
						if (logger.isEnabled(ERROR_LEVEL))
							logger.error(filterExpression.toString());
						GenerationException e = new GenerationException(
								IQDataServicesResourceBundle
										.getStringResource("OLAPValuesBadType.txt"));
						throw e;
					}				
					if (filterExpression instanceof MemberFilterExpression) {
						isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(
								filterExpression, _dataSelection, filterId,
								filterItemDefinition);
					}
				}
				// Slicer and business-group member filters record the filtered item's label, so
				// isSlicerFilterApplied can find it, and go to the MDX filter list.
				if (filterExpression instanceof SlicerFilterExpression
						|| filterExpression instanceof BusinessGroupMemberFilterExpression) {
					BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
					ExpressionInterface whatToCompare = baseFilter
							.getWhatToCompare();
					_olapGeneratedLists.setValue(OLAPItemType.SLICER, ((DataItem) whatToCompare)
									.getLabel(),null);
					_olapGeneratedLists.setValue(OLAPItemType.MDXFILTERS, filterItemDefinition,null);
				} else if (isOldByGroup) {
					BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
					ExpressionInterface whatToCompare = baseFilter
							.getWhatToCompare();
					_olapGeneratedLists.setValue(OLAPItemType.SLICER, ((DataItem) whatToCompare)
							.getLabel(),null);
					_olapGeneratedLists.setValue(OLAPItemType.MDXFILTERS, filterItemDefinition,null);
				} else if (filterExpression instanceof MemberFilterExpression
						&& !(filterExpression instanceof BusinessGroupMemberFilterExpression)
						|| filterExpression instanceof TimeFilterFirstLastPeriodsExpression
						|| filterExpression instanceof TimeFilterNParallelPeriodsExpression
						|| filterExpression instanceof TimeFilterNPeriodsExpression
						|| filterExpression instanceof TimeRangeFilterExpression) {
					// The filter is listed for DDL. The data item, its expression and the filter
					// expression are then stored under different keys: the filter ID, identity,
					// and the data item's label.
					_olapGeneratedLists.setValue(OLAPItemType.DDLFILTERS, filterItemDefinition,null);
					if (filterExpression instanceof BaseFilterExpression) {
						if (filterDataItem != null) {
							_olapGeneratedLists.setValue(OLAPItemType.DDLDATAITEMS, filterId,
									filterDataItem);
							_filterListOfDataItem.add(filterDataItem.getExpression());
							_olapGeneratedLists.setValue(OLAPItemType.DDLEXPRESSION, filterDataItem
									.getLabel(), filterExpression);
						}
						// Returns true when the filtered item is also a result item. Otherwise it
						// builds generated values for the filtered item alone before the totals
						// decision.
						if (filterDataItem != null && actualDataItem != null) {
							boolean doesFilterHaveSelectedDataItem = getOLAPInfoOnOrphanedFilter(
									resultItems, filterDataItem,
									cubeName);
							// Totals apply when any of these hold: the role's total type is axis,
							// all or grand total; the role is background or hidden; or the
							// filtered item is not a result item. For example, a filter on an item
							// absent from the results always gets totalOn true.
							boolean totalOn = false;
							if (role != null) {
								if(_dataSelection.getTotalType(role).equalsIgnoreCase(BusinessQuery.AXISTOTAL) ||
											_dataSelection.getTotalType(role).equalsIgnoreCase(BusinessQuery.ALLTOTAL) || 
											_dataSelection.getTotalType(role).equalsIgnoreCase(BusinessQuery.GRANDTOTAL)){		
											totalOn = true;
								}
								if (!totalOn && (role == Role.BACKGROUND  || role == Role.HIDDEN))
									totalOn = true;
							}
							if (!totalOn && !		doesFilterHaveSelectedDataItem){
									totalOn = true;
								}
							BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
							
							// Negated filters never mark their item as totaled. The stored key is
							// the original compared expression, which may be a reference rather
							// than the base item.
							if (totalOn 
									&& !baseFilter.isNegated()) 
								_olapGeneratedLists.setValue(OLAPItemType.DDLDATAITEMTOTALED, 
										       baseFilter.getWhatToCompare(),null);
							// Each non-negated DDL filter maps its expression to the base data
							// item, which getAllTotalLabelForDDL uses to find the all-member name.
							if (!baseFilter.isNegated()) 
								_olapGeneratedLists.setValue(OLAPItemType.DDLFILTEREXPRESSIONTOTALED, 
											filterExpression, filterDataItem);
						}
					} else {
						if (logger.isEnabled(ERROR_LEVEL))
							logger.error(filterExpression.toString());
						GenerationException e = new GenerationException(
								IQDataServicesResourceBundle
										.getStringResource("OLAPValuesBadType.txt"));
						throw e;
					}
				} else {
					// Any filter not matched above, including non-base expressions, goes to the
					// MDX filter list unchanged.
					_olapGeneratedLists.setValue(OLAPItemType.MDXFILTERS, filterItemDefinition,null);
				}
			} catch (MetadataException e) {
				MDXGenerationUtil.applyDebugStatement(filterItemDefinition
						.toString()
						+ filterExpression.toString(), this.getClass());
				if (logger.isEnabled(ERROR_LEVEL))
					logger.error(e.getLocalizedMessage(), e);	
				throw new GenerationException(e.getLocalizedMessage());				
			}
		}
	}

	/**
	 * Despite its name, it returns true when the filter item's label is among the result labels.
	 * When the label is missing, it builds that item's values alone into the shared map, with the
	 * accessibility check turned off, and returns false.
	 */
	private boolean getOLAPInfoOnOrphanedFilter(List<DataItem> resultItems,
			DataItem filterDataItem, String cubeName) throws GenerationException {
		boolean foundMatchingDataItem = isDataItemOrphaned(filterDataItem
				.getLabel());
		if (!foundMatchingDataItem) {
			ArrayList<DataItem> orphanedInOlapValuesAppliedForEachDataItem = new ArrayList<DataItem>();
			orphanedInOlapValuesAppliedForEachDataItem.add(filterDataItem);
			buildOLAPDataItemComponents(
					orphanedInOlapValuesAppliedForEachDataItem,
					_olapValuesAppliedForEachDataItem, false, cubeName);
		}
		return foundMatchingDataItem;
	}

	/**
	 * Core method for generation...
	 * This is where the OLAP values are derived from the meta data 
	 * @param resultItems The data items whose OLAP values are derived
	 * @param olapValuesAppliedForEachDataItem The map of OLAPGeneratedItem for each result item
	 * @param checkAccessible Should we recalculate the Accessible flag
	 * @param cubeName The name of the cube
	 */
	public void buildOLAPDataItemComponents(List<DataItem> resultItems,
			Map<String, OLAPGeneratedItem> olapValuesAppliedForEachDataItem,
			boolean checkAccessible, String cubeName) throws GenerationException {
		// For each non-null item: builds a Filter and the pre-filter label, fills an
		// OLAPGeneratedItem, stores it under getKey, then builds its MDX variable. Any
		// MetadataException aborts the whole loop.
		DataItem resultItem;
		// Counts occurrences of each label within this call only. For example, two items labelled
		// "Sales" get counters 1 and 2. Items built one at a time from the filter pass always get
		// 1.
		Map<String, String> prefixMap = new HashMap<String, String>();
		
		long start = 0L;
		if (_perfCLogger.isDebugEnabled()) {
		    ExtraLoggingContexts.debugLogConnectionPerformance("> Reading metadata to get metadata elements for generation. ");
		    start = System.currentTimeMillis();
		}

		Iterator<DataItem> resultItemIterator = resultItems.iterator();
		while (resultItemIterator.hasNext()) {
			try {
				resultItem = resultItemIterator.next();
				// Built as a hierarchy name (or the unique name, or the measure caption) followed
				// by ".[dimension]", for example "[Geo]" plus ".[Country]" gives
				// "[Geo].[Country]".
				StringBuilder preFilterDataItemLabel = new StringBuilder(500);
				if (resultItem != null) {
					String checkLabel = resultItem.getLabel();
					boolean foundLabel = prefixMap.containsKey(checkLabel);
					// Carries the cube, hierarchy or unique member name, and dimension name that
					// isAllMemberAccessible needs to look up the hierarchy.
					Filter filter = new Filter();
					filter.setCubeName(cubeName);
					int counter = 1;
					if (foundLabel) {
						String counterText = prefixMap.get(checkLabel);
						counter = Integer.parseInt(counterText);
						counter++;

					}										
					// The counter is stored as text and parsed back on the next occurrence of the
					// same label.
					prefixMap.put(checkLabel, String.valueOf(counter));
					int dimType = 1;
					ExpressionInterface expression = resultItem.getExpression();
					MDXGenerationUtil.applyDebugStatement(
							"OLAP values are being retrieved: ", this
									.getClass());
					MDXGenerationUtil.applyDebugStatement(expression.toString(), this
							.getClass());					
					// Measures keep the measure caption as both hierarchy name and dimension name;
					// only non-measures get these looked up.
					String hierName = _measureName;
					OLAPGeneratedItem olapItemResultItem = new OLAPGeneratedItem(_dataSelection, resultItem, _measureName);
					boolean isResultItemMeasure = olapItemResultItem.isMeasure();
					String dName = _measureName;
					if (!isResultItemMeasure) {
						hierName = BusinessQueryOLAPUtil.getHierarchyName(
								_businessModel, resultItem, _dataSelection.getComputationalLocale());
						// A named set or calculated member replaces the looked-up hierarchy name
						// with its owning hierarchy's name. A calculated member also puts its
						// unique member name on the filter instead of a hierarchy name.
						if (expression instanceof Hierarchy) {
							filter	.setHierarchyName(((Hierarchy) expression).getHierarchyName());
						} else if(expression instanceof NamedSet) {
							NamedSet namedSet = (NamedSet) expression;
							Hierarchy hierarchy = namedSet.getOwningHierarchy();
							hierName = hierarchy.getHierarchyName();
							filter.setHierarchyName(hierName);
						} else if (expression instanceof CalculatedMember) {
							CalculatedMember calcMem = (CalculatedMember) expression;
							String uniqueName = calcMem.getUniqueName();
							hierName = calcMem.getOwningHierarchy().getHierarchyName();
							filter.setUniqueMemberName(uniqueName);
						}
						dName = BusinessQueryOLAPUtil.getDimensionName(
								_dataSelection.getBusinessModel(), resultItem);
					}
					OlapItem resultOLAPItem = BusinessQueryOLAPUtil.getOlapItem(resultItem);
					// Second chance when no hierarchy name was found: take it from the item's OLAP
					// item. For a calculated member, a lookup failure is only logged and the name
					// stays null.
					if(hierName == null && resultOLAPItem != null && resultOLAPItem instanceof Hierarchy) {
						hierName = ((Hierarchy)resultOLAPItem).getHierarchyName(); 
					} else if (hierName == null && resultOLAPItem != null && resultOLAPItem instanceof NamedSet) {
						NamedSet namedSet = (NamedSet) resultOLAPItem;
						Hierarchy hierarchy = namedSet.getOwningHierarchy();
						hierName = hierarchy.getHierarchyName();
					} else if (hierName == null && resultOLAPItem != null && resultOLAPItem instanceof CalculatedMember) {
						CalculatedMember calcMem = (CalculatedMember) resultOLAPItem;	
						try {
						hierName = calcMem.getOwningHierarchy().getHierarchyName();
						} catch (MetadataException metaEx) {	
                        if(logger.isEnabled(ERROR_LEVEL))
							logger.error(metaEx.getLocalizedMessage(), metaEx);													
						}
					}	

					// Resolved before labels are built; for resource-aware string items this also
					// stores the RASENAME value.
					String uniqueName = getUniqueName(resultItem,olapItemResultItem);

					// A null hierarchy name on a non-measure uses the unique name; an empty
					// hierarchy name adds nothing; a null name on a measure uses the caption.
					if (hierName == null && !isResultItemMeasure) {
						preFilterDataItemLabel.append(uniqueName);
					} else if (hierName != null) {
						if (hierName.length() > 0) {
							preFilterDataItemLabel.append(hierName);
						}
					} else
						preFilterDataItemLabel.append(_measureName);
					// The label is taken in the viewer's default locale with quotes repaired. NAME
					// starts equal to LABEL and is replaced by the measure name for measures.
					Locale locale = LocaleUtilities.getDefaultViewerLocale(_dataSelection);
					String resultItemLabel = resultItem.getLabel(locale);
					resultItemLabel = MDXGenerationUtil
							.repairQuotes(resultItemLabel);
					olapItemResultItem.setValue(OLAPItemType.LABEL,resultItemLabel);
					olapItemResultItem.setValue(OLAPItemType.NAME,resultItemLabel);	
					String dimensionLabel = getMemberLabel(resultItem);
					filter.setDimensionName(dimensionLabel);
					// For resource-aware string items, the non-empty looked-up dimension name wins
					// and is the only case that sets DIMNAME. The member label is used only when
					// that name is null. Other items always use the member label.
					if (expression instanceof ResourceAwareStringExpression) {
						if (null == dName) {
							if (dimensionLabel.length() > 0 && !isResultItemMeasure) {
								preFilterDataItemLabel.append(".[").append(
										dimensionLabel).append("]");
							}
						} else if (dName.length() > 0 && !isResultItemMeasure) {
							preFilterDataItemLabel.append(".[").append(dName)
									.append("]");
							olapItemResultItem.setValue(OLAPItemType.DIMNAME,dName);
						}
					} else {					
						olapItemResultItem.setValue(OLAPItemType.DIMNAME,dimensionLabel);
						if (dimensionLabel.length() > 0 && !isResultItemMeasure) {
							preFilterDataItemLabel.append(".[").append(
									dimensionLabel).append("]");
						}
					}
					olapItemResultItem.setValue(OLAPItemType.PREFILTERLABEL, preFilterDataItemLabel.toString());
					// Resource-aware string items keep the member name as returned; all others
					// wrap it in brackets, for example "Country" becomes "[Country]".
					if (expression instanceof ResourceAwareStringExpression) {
						olapItemResultItem.setValue(OLAPItemType.MEMBERNAME,dimensionLabel);
					} else {
						olapItemResultItem.setValue(OLAPItemType.MEMBERNAME,"["
								+ dimensionLabel + "]");
					}
					
					// Only a null unique name fails here; the empty string that getUniqueName
					// returns for unmatched types passes.
					if (uniqueName == null) {
						Object[] msgArgs = {
								expression.toString(),
								IQDataServicesResourceBundle
										.getStringResource("OLAPValuesNullUniqueName.txt") };
						ArrayMessageFormatter msF = new ArrayMessageFormatter(
								ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
								msgArgs);
						GenerationException e = new GenerationException(msF);
						throw e;
					}
					olapItemResultItem.setValue(OLAPItemType.UNIQUENAME,uniqueName);					
					String allMember = null;
					// Picks the hierarchy that supplies the all-member name. For levels and
					// dimensions it is the first hierarchy of the dimension, and it stays null
					// when there is none.
					Hierarchy physHierarchy = null;
					if (expression instanceof Hierarchy) {
						physHierarchy = (Hierarchy) expression;
					}			
					else if(expression instanceof NamedSet) {
						NamedSet namedSet = (NamedSet) expression;
						physHierarchy = namedSet.getOwningHierarchy();
					} 
					else if (expression instanceof CalculatedMember) {
						CalculatedMember calcMem = (CalculatedMember) expression;
						 physHierarchy = calcMem.getOwningHierarchy();
					}
					else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
						com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) expression;
						List<Hierarchy> hier = physLevel.getOwningDimension().getHierarchies();
						if (hier.size() > 0) {
							physHierarchy =  hier.get(0);
						}
					} else if (expression instanceof Dimension) {
						Dimension physDim = (Dimension) expression;
						List<Hierarchy> hier = physDim.getHierarchies();
						if (hier.size() > 0)
							physHierarchy =  hier.get(0);
					} 
					if (physHierarchy != null)
						allMember = physHierarchy.getAllMember();				
					// Without a hierarchy value the name defaults to "All". OLAP resource-aware
					// string expressions are the exception: their name may remain null.
					if ((allMember == null && !(expression instanceof OLAPResourceAwareStringExpression)))
						allMember = "All";
					olapItemResultItem.setValue(OLAPItemType.ALL,allMember);
					
					// The hierarchy's top member is queried only for non-measure items that are
					// not resource-aware strings, time measures or fraction-of-total expressions,
					// and only when checkAccessible is true. Every other item counts as
					// accessible.
					boolean isAccessible = true;
					if (!(expression instanceof ResourceAwareStringExpression))
					{
						if (!(expression instanceof TimeExpressionMeasure) && 
					        !(expression instanceof FractionOfTotalExpression)) {
					        if (!isResultItemMeasure) {
								if (checkAccessible) {
									isAccessible = isAllMemberAccessible(filter,resultItem);
								}
							}
						}
					}
					
					olapItemResultItem.setValue(OLAPItemType.ISACCESSIBLE,MDXGenerationUtil.BooleanValue(isAccessible));
					// An item is visible only when it has a role and that role is an output result
					// role for the selection.
					boolean isVisible = true;
					Role role = _dataSelection.getResultItemRole(resultItem);
					if (role != null)  {
						if (!Role.isOutputResultRole(_dataSelection, role))
							isVisible = false;
					} else {
						isVisible = false;	
					}
					olapItemResultItem.setValue(OLAPItemType.ISVISIBLE,MDXGenerationUtil.BooleanValue(isVisible));
					
					olapItemResultItem.setValue(OLAPItemType.FILTER,filter);

					// Calculated OMA measures take the OLAP item's unique name. Measures store the
					// localized label, the measure name and its format, which checkFormat later
					// compares.
					if (expression instanceof Measure) {
						if (resultOLAPItem != null && resultOLAPItem instanceof OMACalculatedMeasure) {
								uniqueName = resultOLAPItem.getUniqueName();
								olapItemResultItem.setValue(OLAPItemType.UNIQUENAME,uniqueName);
						}
						Measure meas = (Measure) expression;
						String name = meas.getMeasureName();
						String measureDimensionLabel = resultItem.getLabel(locale);						
						measureDimensionLabel = MDXGenerationUtil.repairQuotes(measureDimensionLabel);					
						olapItemResultItem.setValue(OLAPItemType.LABEL,measureDimensionLabel);
						olapItemResultItem.setValue(OLAPItemType.NAME,name);
						olapItemResultItem.setValue(OLAPItemType.FORMAT,meas.getSasFormat());
					} else {
						// Non-measures without a hierarchy name fall back to the unique name for
						// HIERNAME.
						if (hierName == null) {
							olapItemResultItem.setValue(OLAPItemType.HIERNAME,uniqueName);
						} else {
							olapItemResultItem.setValue(OLAPItemType.HIERNAME,hierName);
						}
						// Time detection runs only until the first time item is found. A hierarchy
						// counts when its dimension type is 0; a resource-aware string counts when
						// BusinessQueryOLAPUtil reports type 1.
						if (expression instanceof Hierarchy
								&& !_isTimePresent) {
							Hierarchy timeHierarchy = (Hierarchy) expression;
							Dimension omaDimension = timeHierarchy
									.getOwningDimension();
							dimType = omaDimension.getDimensionType();
							if (dimType == 0) {
								_isTimePresent = true;
								// Both names start as the hierarchy unique name;
								// buildTimeHierarchyName then extends only _timeHierUName with the
								// top level.
								_timeHierUName = timeHierarchy.getHierarchyUniqueName();
								_timeHierName = timeHierarchy.getHierarchyUniqueName();
								buildTimeHierarchyName(false, timeHierarchy,
										_timeHierName, cubeName);
							}
						} else if (expression instanceof ResourceAwareStringExpression
								&& !_isTimePresent) {
							dimType = BusinessQueryOLAPUtil.getDimensionType(resultItem, expression);
							if (dimType == 1) {
								_isTimePresent = true;
								_timeHierName = BusinessQueryOLAPUtil.getHierarchyName(resultItem
										.getBusinessModel(),resultItem);
								buildTimeHierarchyName(true, null, _timeHierName,
										cubeName);
							}
						}
					}
					// The value is stored before setMDXLabel runs, because checkFormat reads
					// FORMAT back through getOLAPValue, which looks the item up in this map.
					String key = getKey(resultItem);
					olapValuesAppliedForEachDataItem.put(key,
							olapItemResultItem);
					setMDXLabel(expression, resultItem, resultItem.getStructure(), _dataSelection.getResultItemRole(resultItem), counter, olapItemResultItem);
				}
				}catch (MetadataException e) {
					if(logger.isEnabled(ERROR_LEVEL))
						logger.error(e.getLocalizedMessage(), e);
					throw new GenerationException(e.getLocalizedMessage());					
			}
		}
		
		if (_perfCLogger.isDebugEnabled()) {
		    long end = System.currentTimeMillis();
		    ExtraLoggingContexts.debugLogConnectionPerformance("< done ("
		            + (end - start) + "ms)");
		}
	}

	/**
	 * Finds the time hierarchy's top level. For a regular hierarchy it uses the metadata levels;
	 * for a resource-aware string it queries the server's levels. It writes _timeHierUName and
	 * _timeTopLevelName.
	 */
	private void buildTimeHierarchyName(boolean isTimeRASE,
			Hierarchy timeHierarchy, String timeHierName, String cubeName) throws GenerationException {
		try {
			if (!isTimeRASE) { // Regular Time hierarchy
				// A missing hierarchy is only logged; the method returns and leaves the time names
				// as they were.
				if (timeHierarchy == null) {
					if (logger.isEnabled(ERROR_LEVEL)) {
						Object[] msgArgs = {
						        timeHierName,
						        IQDataServicesResourceBundle
										.getStringResource("OLAPValuesNullLevel.txt") };
						ArrayMessageFormatter msF = new 
						ArrayMessageFormatter(
								ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
								msgArgs);
						logger.error(msF.toString());
					}
					return;
				}

				List<com.ralnoro.iquery.metadata.physical.Level> levels = timeHierarchy
						.getLevels();
				if (levels.size() == 0) {
					if (logger.isEnabled(ERROR_LEVEL))
						logger.error(timeHierarchy.toString());
					GenerationException e = new GenerationException(
							IQDataServicesResourceBundle
									.getStringResource("OLAPValuesNullLevel.txt"));
					throw e;
				}
				// The first level is used unless it is the all level and a second exists. For
				// example, levels All, Year, Month give Year.
				com.ralnoro.iquery.metadata.physical.Level topLevel = levels.get(0);
				if (topLevel instanceof AllLevel && levels.size() >= 2)
					topLevel = levels.get(1);
				StringBuilder topBuff = new StringBuilder(400);
				// Extends the stored unique name, not the parameter: "[Time]" plus level "Year"
				// gives "[Time].[Year]".
				topBuff.append(_timeHierUName).append(".[").append(topLevel.getLevelName()).append("]");	
				_timeHierUName = topBuff.toString();
				_timeTopLevelName = _timeHierUName;
				
			} else {
				Filter filter = new Filter();
				filter.setCubeName(cubeName);
				filter.setUniqueHierarchyName(timeHierName);
				LevelInterface[] levelI = null;
				// The server query is serialized across all instances through the static lock.
				synchronized (_lock) {
					levelI = _metadataInterface.getLevels(filter);
				}
				if (null == levelI) {
					logger.error(filter);
					MessageFormatter mft = IQDataServicesResourceBundle
							.getMessageFormatter("OLAPValuesNullLevel.txt");
					throw new GenerationException(mft);
				}
				// The second returned level is taken as the top. With zero or one level, both
				// names keep their earlier values, which may be null.
				if (levelI.length > 1) {
					_timeTopLevelName = levelI[1].getUniqueName();	
					_timeHierUName = _timeTopLevelName;
				}

			}
		} catch (MetadataException e) {
			logger.error(e);
			throw new GenerationException (e);
		} catch (OLAPException e) {
			if (logger.isEnabled(ERROR_LEVEL))
				logger.error(e.getLocalizedMessage(), e);
			throw new GenerationException(e.getLocalizedMessage());
		}
	}


	/**
	 * Reports whether the item's own format differs from the cube measure format. On a difference
	 * it marks the MDX variable as special, with the counter and the item's format.
	 */
	private boolean  checkFormat (DataItem resultItem, final MDXVariable mdxVariable,final int counter,
			OLAPGeneratedItem olapGeneratedItem) throws GenerationException {
		boolean formatDifference = false;
		String formatInCube = getMeasureFormat(resultItem);
		String formatInMap = resultItem.getFormat();
		// An item without its own format (null or blank) never counts as different.
		if (null != formatInMap && formatInMap.trim().length() != 0) {			
			if ((null != formatInCube && 0 != formatInCube.trim().length()) || (null == formatInMap)) {
				if (null != formatInCube) {
					// Drops a leading "F" and trims a ".0" decimal part to a bare dot before
					// comparing. For example, cube "F12.0" becomes "12.", which matches item "12."
					// but not item "COMMA12.2".
					if (formatInCube.substring(0, 1).equalsIgnoreCase("F")) {
						formatInCube = formatInCube.substring(1);
						int indexFormat = formatInCube.indexOf(".");
						if (indexFormat > 0) {
							String decimal = formatInCube.substring(indexFormat);
							if (decimal.equalsIgnoreCase(".0"))
								formatInCube = formatInCube.substring(0,
										indexFormat + 1);
						} 
					} 
					if 	(!formatInCube.equalsIgnoreCase(formatInMap)){
						mdxVariable.setSpecialLabel(true);
						mdxVariable.setCounter(counter);
						formatDifference = true;
						mdxVariable.setFormat(formatInMap);
					}
				}
			} else {
				// An empty cube format with a non-empty item format always counts as different.
				mdxVariable.setSpecialLabel(true);
				mdxVariable.setCounter(counter);
				formatDifference = true;
				mdxVariable.setFormat(formatInMap);
			}
		return formatDifference;
		}
		return formatDifference;
	}


	
	/**
	 * Builds the map key from the label plus either the expression text (for resource-aware
	 * strings) or the structure text. For example, label "Sales" with a measure structure gives
	 * "Sales" followed by that structure's text.
	 */
	private String getKey(DataItem dataItem) {
		ExpressionInterface expressionDataItem = dataItem.getExpression();
		StringBuilder key = new StringBuilder(100);
		key.append(dataItem.getLabel());
		if (expressionDataItem instanceof ResourceAwareStringExpression) {
			key.append(expressionDataItem.toString());
		} else {
			key.append(dataItem.getStructure().toString());
		}
		return key.toString();
	}

	public List<FilterItem> getFilterListForMDX() {
		// The MDX filter list is stored under a null key in the generated collection.
		@SuppressWarnings("unchecked")
		List<FilterItem> objectValue = (List<FilterItem>)_olapGeneratedLists.getObjectValue(OLAPItemType.MDXFILTERS, null);
		return objectValue;
	}

	/**
	 * Non-measures yield ""; measures yield the FORMAT stored for the item, or "" when the item
	 * has no stored value yet.
	 */
	private String getMeasureFormat(DataItem dataItem)
			throws GenerationException {
		String format = "";
		ExpressionInterface expression = dataItem.getExpression();
		if (expression instanceof Measure) {
			return getOLAPValue(dataItem,OLAPItemType.FORMAT).toString();
		}
		return format;
	}

	/**
	 * Finds the dimension name shown for the item. Physical types use their owning or own
	 * dimension name; other expressions fall back to the item label.
	 */
	private String getMemberLabel(DataItem resultItem)
			throws GenerationException {
		String memberLabel = null;
		try {
			ExpressionInterface dataItemExpression = resultItem
					.getExpression();
			if (dataItemExpression instanceof Hierarchy) {
				Hierarchy dH = (Hierarchy) dataItemExpression;
				memberLabel = dH.getDimensionName();
				return memberLabel;
			} else if (dataItemExpression instanceof NamedSet) {
					NamedSet namedSet = (NamedSet) dataItemExpression;
					memberLabel = namedSet.getOwningDimension().getDimensionName();
					return memberLabel;					
				} else if (dataItemExpression instanceof CalculatedMember) {
					CalculatedMember calcMember = (CalculatedMember) dataItemExpression;
					memberLabel = calcMember.getOwningDimension().getDimensionName();
					return memberLabel;					
			}				
			else if (dataItemExpression instanceof Dimension) {
				Dimension dD = (Dimension) dataItemExpression;
				memberLabel = dD.getDimensionName();
				return memberLabel;
			} else if (dataItemExpression instanceof com.ralnoro.iquery.metadata.physical.Level) {
					com.ralnoro.iquery.metadata.physical.Level dL = (com.ralnoro.iquery.metadata.physical.Level) dataItemExpression;
					memberLabel = dL.getDimensionName();
					return memberLabel;
			}
			else if(dataItemExpression instanceof Measure)  {
					Measure meas = (Measure) dataItemExpression;
					memberLabel = meas.getDimensionName();		
					return memberLabel;
			}
			else if (dataItemExpression instanceof ResourceAwareStringExpression) {
					ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) dataItemExpression;					
					List<BusinessModelResource> resources = resourceExp
							.getResources(BusinessModelResource.class,
									BusinessModel.SEARCH_THRU_ALL);
					if(!resources.isEmpty())
					{
						for(BusinessModelResource bmaResource: resources)
						{
							if(bmaResource instanceof Dimension)
							{
								Dimension physDimension = (Dimension) bmaResource;
								memberLabel = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
							}
							else if (bmaResource instanceof Hierarchy)
							{
								Hierarchy physHierarchy = (Hierarchy) bmaResource;
								memberLabel = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
							} 
							else if(dataItemExpression instanceof NamedSet) {
								NamedSet namedSet = (NamedSet) dataItemExpression;
								memberLabel = namedSet.getOwningDimension().getUniqueName();								
							} else if (dataItemExpression instanceof CalculatedMember) {
									CalculatedMember calcMember = (CalculatedMember) dataItemExpression;
									memberLabel = calcMember.getOwningDimension().getUniqueName();
							}
							else if(bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
								com.ralnoro.iquery.metadata.physical.Level  physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
								memberLabel = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
							}
							else {
								memberLabel = resultItem.getLabel();
							}
							
						}
						return memberLabel;	
					}
					else
						return resultItem.getLabel();
						
			} else {					
				memberLabel = resultItem.getLabel();
				return memberLabel;
			}
		} catch(MetadataException e) {
			if (logger.isEnabled(ERROR_LEVEL))
				logger.error(e.getLocalizedMessage(), e);
			throw new GenerationException(e.getLocalizedMessage());
		}
	}

	public MetadataInterface getMetadataInterface() {
		return _metadataInterface;
	}

	public Map<String, OLAPGeneratedItem> getOLAPConstantValues() {
		return _olapValuesAppliedForEachDataItem;
	}

	/**
	 * Never returns null: a missing item or a missing value becomes "", so callers can call
	 * toString safely.
	 */
	public Object getOLAPValue(DataItem dataItem, OLAPItemType key) {
		Object valueObject = null;
		String generatedItemKey = getKey(dataItem);
		OLAPGeneratedItem olapResultItem = _olapValuesAppliedForEachDataItem
				.get(generatedItemKey);
		if(olapResultItem == null) {
			if(logger.isEnabled(ERROR_LEVEL))
				logger.debug(IQDataServicesResourceBundle
					.getStringResource("OLAPValuesValueIsNull.txt"));				
				valueObject = "";
		}
		else {
			valueObject = olapResultItem.getValue(key);
		}
		if (valueObject == null) {
			if(logger.isEnabled(ERROR_LEVEL))
				logger.debug(IQDataServicesResourceBundle
					.getStringResource("OLAPValuesValueIsNull.txt"));
				valueObject = "";
		}
		return valueObject;
	}

	@SuppressWarnings("unchecked")
	public List<?> getFilterListForDDL() {
		List<Object> objectValue = (List<Object>)_olapGeneratedLists.getObjectValue(OLAPItemType.DDLFILTERS, null);
		return objectValue;
	}

	/**
	 * Reads the stored "true"/"false" text written through MDXGenerationUtil.BooleanValue;
	 * isMeasure, isFormatDifferent and isAllMemberPresent work the same way.
	 */
	public boolean isVisible(final DataItem dataItem) {
		Object returnValue = getOLAPValue(dataItem,OLAPItemType.ISVISIBLE);
		return MDXGenerationUtil.BooleanStringValueOf(returnValue.toString());
	}

	public boolean isMeasure(final DataItem dataItem) {
		Object returnValue = getOLAPValue(dataItem,OLAPItemType.ISMEASURE);
		return MDXGenerationUtil.BooleanStringValueOf(returnValue.toString());
	}

	public boolean isFormatDifferent(final DataItem dataItem) {
		Object returnValue = getOLAPValue(dataItem,OLAPItemType.ISFORMATDIFFERENCE);
		return MDXGenerationUtil.BooleanStringValueOf(returnValue.toString());
	}

	public boolean isAllMemberPresent(final DataItem dataItem) {
		Object returnValue = getOLAPValue(dataItem,OLAPItemType.ISACCESSIBLE);
		return MDXGenerationUtil.BooleanStringValueOf(returnValue.toString());
	}

	public DataItem getDataItemForDDLFilter(String filterId) {
		// Returns the data item stored under this filter ID by buildFilterLists.
		return (DataItem) _olapGeneratedLists.getObjectValue(OLAPItemType.DDLDATAITEMS, filterId);
	}

	public ExpressionInterface getFilterExpressionListForDDL(String filterId) {
		// buildFilterLists stores these entries under the filtered data item's label, so the
		// argument must match that label to find anything.
		return (ExpressionInterface)_olapGeneratedLists.getObjectValue(OLAPItemType.DDLEXPRESSION, filterId);
	}

	/**
	 * Matches by object identity of the item's expression against the DDL filter expressions
	 * gathered in the filter pass.
	 */
	public boolean isFilterDDLApplied(DataItem filterDataItem,
			boolean checkPreviousDDLSetting) {
		return _filterListOfDataItem.contains(filterDataItem.getExpression());
	}

	public boolean doesFilterDDLHaveTotal(DataItem dataItem) {
		// Entries are the non-negated filters' compared expressions, possibly references, so the
		// lookup must use that same object form.
		return _olapGeneratedLists.isAValue(OLAPItemType.DDLDATAITEMTOTALED,dataItem);
	}

	public String getAllTotalLabelForDDL(ExpressionInterface filterExpression) {
		// Resolves the data item recorded for a non-negated DDL filter expression, then reads its
		// all-member name; "" when none was recorded.
		DataItem da = (DataItem)_olapGeneratedLists.getObjectValue(OLAPItemType.DDLFILTEREXPRESSIONTOTALED,filterExpression);
		return getAllTotalLabelForDDL(da);
	}

	public String getAllTotalLabelForDDL(DataItem da) {
		String returnValue = "";
		if (da != null)
			returnValue = (String) getOLAPValue(da,OLAPItemType.ALL);
		return returnValue;
	}

	public boolean isSlicerFilterApplied(String key) {
		// The key is the filtered data item's label as recorded for slicer and by-group filters.
		return _olapGeneratedLists.isAValue(OLAPItemType.SLICER, key);
	}

	public String getTimeHierName() {
		return _timeHierName;
	}

	public String getTimeHierUniqueName() {
		return _timeHierUName;
	}

	public String getTimeTopLevelName() {
		return _timeTopLevelName;
	}

	/**
	 * Builds the item's MDX unique name by expression type. Types not handled here give "".
	 */
	private String getUniqueName(DataItem dataItem, OLAPGeneratedItem olapItemResultItem) throws GenerationException {
		ExpressionInterface expression = dataItem.getExpression();
		String returnValue = "";
		try {
			if (expression instanceof Dimension) {
				returnValue = MDXGenerationUtil.getDimensionExpression(
						(Dimension) expression, olapServerUtil);
			} else if (expression instanceof NamedSet) {
					NamedSet namedSet = (NamedSet) expression;
					returnValue = namedSet.getUniqueName();					
				} else if (expression instanceof CalculatedMember) {
					CalculatedMember calcMember = (CalculatedMember) expression;				
					returnValue = calcMember.getUniqueName();					
			} else if (expression instanceof Hierarchy) {
				Hierarchy hierExpression = (Hierarchy) expression;
				String hierarchy = hierExpression.getUniqueName();
				// The server helper returns the starting expression for the item's starting level.
				// When that expression is "All" in any case, it is appended to the hierarchy
				// unique name, for example "[Geo]" plus ".[All]"; otherwise the helper's
				// expression is used as is.
				String hierarchyStart = olapServerUtil.getHierarchyExpression(
						(Hierarchy) expression, MDXGenerationUtil
								.getStartingLevel(dataItem));
				if (hierarchyStart.equalsIgnoreCase("All")) {
					hierarchy = hierarchy + ".[" + hierarchyStart + "]";
				} else {
					hierarchy = hierarchyStart;
				}
				returnValue = hierarchy;
			}else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
				returnValue = MDXGenerationUtil.getLevelExpression(
						(com.ralnoro.iquery.metadata.physical.Level) expression);
			} else if (expression instanceof Measure) {
				returnValue = MDXGenerationUtil
						.getMeasureExpression((Measure) expression);
			} else if (expression instanceof ResourceAwareStringExpression) {
				// Maps each resource to its MDX text and lets the expression substitute them. Data
				// items recurse through this method; named sets and calculated members contribute
				// their owning hierarchy's name instead of their own.
				ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
				HashMap<BusinessModelResource, String> resourceToMDXMap = new HashMap<BusinessModelResource, String>();
				List<BusinessModelResource> resources = resourceExp
						.getResources(BusinessModelResource.class,
								BusinessModel.SEARCH_THRU_ALL);
				for(BusinessModelResource bmaResource: resources)
				{
					if(bmaResource instanceof DataItem)
					{
						DataItem di = (DataItem) bmaResource;
						// A nested resource-aware item also writes RASENAME into the same
						// generated item, but the outer expression's write after the loop replaces
						// it.
						resourceToMDXMap.put(di, getUniqueName(di,olapItemResultItem));
					}
					else  if(bmaResource instanceof Dimension)
					{
						Dimension physDimension = (Dimension) bmaResource;
						String dimName=BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
						resourceToMDXMap.put(physDimension, dimName);
					}
					else  if(bmaResource instanceof Hierarchy)
					{
						Hierarchy physHierarchy = (Hierarchy) bmaResource;
						String hierName=BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
						resourceToMDXMap.put(physHierarchy, hierName);
					}
					else  if(bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level)
					{
						com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
						String levelName=BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
						resourceToMDXMap.put(physLevel, levelName);
					}
					else if(bmaResource instanceof Measure)
					{
						Measure physMeasure = (Measure) bmaResource;
						String measureName=BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
						resourceToMDXMap.put(physMeasure, measureName);
					} else {					
						if(bmaResource instanceof NamedSet) { 
							NamedSet namedSet = (NamedSet) bmaResource;
							Hierarchy hierarchy = namedSet.getOwningHierarchy();
							resourceToMDXMap.put(hierarchy, hierarchy.getHierarchyName());
						} else {
							if(bmaResource instanceof CalculatedMember) {
								CalculatedMember calcName = (CalculatedMember) bmaResource;
								Hierarchy hierarchy = calcName.getOwningHierarchy();
								resourceToMDXMap.put(hierarchy, hierarchy.getHierarchyName());
							
							}
						}
					}
				}
				String resourceMDX = resourceExp.getText(resourceToMDXMap);
				olapItemResultItem.setValue(OLAPItemType.RASENAME,resourceMDX);
				// The substituted text is stored raw as RASENAME and returned in parentheses. For
				// example, "[A] + [B]" gives "( [A] + [B] )".
				returnValue = "( " + resourceMDX + " )";
			}
			return returnValue;
		} catch (MetadataException e) {
			logger.error(e);
			throw new GenerationException (e);
		}
	}

	public boolean hasOLAPValue(DataItem dataItem) {
		Object valueInResult = _olapValuesAppliedForEachDataItem.get(getKey(dataItem));
		if (valueInResult == null) {
			return false;
		}
		return true;
	}

	/**
	 * Looks up the item's hierarchy on the server and reports whether its top member exists. A
	 * missing hierarchy is an error; a failed top-member query counts as not accessible.
	 */
	private boolean isAllMemberAccessible(Filter filter, DataItem dataItem) throws GenerationException {
		try {
		HierarchyInterface hierarchy = null;
		// Serialized with the time level query through the shared static lock.
		synchronized (_lock) {
			hierarchy = _metadataInterface.getHierarchy(filter);
		}
		if (hierarchy == null) {
			Object[] msgArgs = { IQDataServicesResourceBundle
			.getStringResource("OLAPValuesNullHier.txt") };
			if(logger.isEnabled(ERROR_LEVEL))
				logger.error(filter.toString());
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
					msgArgs);
			GenerationException e = new GenerationException(msF);
			throw e;
		} else {			
			MemberInterface topMember = null;
			// Items already filtered by a DDL filter count as accessible without querying the top
			// member. This check comes after the null-hierarchy check, so a missing hierarchy
			// still fails.
			if (isFilterDDLApplied(dataItem, true))
				return true;
			try {
				topMember = hierarchy.getTopMember();
			} catch (OLAPException olapEx) {
				if(logger.isEnabled(ERROR_LEVEL))
					logger.error(olapEx.getLocalizedMessage(), olapEx);				
				return false;
			}
			if (topMember != null)
				return true;
			else
				return false;
		}
		} 	catch (OLAPException e) {
			if(logger.isEnabled(ERROR_LEVEL))
				logger.error(e.getLocalizedMessage(), e);	
		throw new GenerationException(e.getLocalizedMessage());
		}
	}

	/**
	 * True when the label is one of the result item labels, compared exactly and case-sensitively.
	 */
	public boolean isDataItemOrphaned(String dataItemLabel) {
		return _resultItemLabels.contains(dataItemLabel);
	}

	public boolean isTimeDimensionPresent() {
		return _isTimePresent;
	}

	public DataSelection getDataSelection () {
		return _dataSelection;
	}

	/**
	 * Builds the item's MDX variable. Resource-aware strings are flagged special; measures are
	 * labelled with the measure caption after the format check; other items are labelled with
	 * their unique name. It always stores ISFORMATDIFFERENCE.
	 */
	private void setMDXLabel(ExpressionInterface expressionForResultItem,
			DataItem resultItem, StructureOfDataItem resultItemStructure,
			Role role, int counter, OLAPGeneratedItem olapGeneratedItem) throws GenerationException {
		MDXVariable mdxVariable = new MDXVariable(_metadataInterface,
				resultItem, Role.isOutputResultRole(_dataSelection, role),
				_dataSelection);
		boolean isFormatDifferent = false;
		// Resource-aware strings, time measures and fraction-of-total expressions carry the
		// duplicate-label counter, so repeated labels stay distinct.
		if (expressionForResultItem instanceof ResourceAwareStringExpression) {
			mdxVariable.setCounter(counter);
			mdxVariable.setSpecialLabel(true);
		} else if (expressionForResultItem instanceof TimeExpressionMeasure
				|| expressionForResultItem instanceof FractionOfTotalExpression) {
			mdxVariable.setCounter(counter);
		}
		// Only measure-structured items go through checkFormat, so non-measures always store false
		// for the format difference.
		if (resultItemStructure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {			
			isFormatDifferent = checkFormat(resultItem,mdxVariable,counter, olapGeneratedItem);
				mdxVariable.setLabel(_measureName);
				olapGeneratedItem.setValue(OLAPItemType.MDXVARIABLE,mdxVariable);			
		} else {
			mdxVariable.setCounter(counter);
			mdxVariable.setLabel((String) olapGeneratedItem.getValue(OLAPItemType.UNIQUENAME));
			olapGeneratedItem.setValue(OLAPItemType.MDXVARIABLE, mdxVariable);
		}
		olapGeneratedItem.setValue(OLAPItemType.ISFORMATDIFFERENCE,MDXGenerationUtil.BooleanValue(isFormatDifferent));
	}

	public void setPromptMemberLevelRoot(String dataItemLabel, String levelRoot) {
		 // Prompt roots are keyed by data item label and returned by the matching getter as a
		 // string.
		 _olapGeneratedLists.setValue(OLAPItemType.PROMPTROOTS,dataItemLabel, levelRoot);
	}

	public String getPromptMemberLevelRoot(String dataItemLabel) {
		return _olapGeneratedLists.getStringValue(OLAPItemType.PROMPTROOTS,dataItemLabel);
	}

	/** 
	 * This method overrides something that was generated.
	 * Only use it when there is not other way to get or set what is needed.
	 */
	public void setOLAPValue(DataItem dataItem,OLAPItemType olapItemType,final Object value) throws GenerationException {
		// A missing item gets a new generated item holding only this value plus what its
		// constructor sets. The item is stored under the key computed from its current label and
		// structure.
		OLAPGeneratedItem olapItemResultItem = _olapValuesAppliedForEachDataItem.get(getKey(dataItem));
		if(olapItemResultItem == null) {
			olapItemResultItem = new OLAPGeneratedItem(_dataSelection, dataItem, _measureName);			
		}
		olapItemResultItem.setValue(olapItemType, value);
		_olapValuesAppliedForEachDataItem.put(getKey(dataItem),olapItemResultItem);
	}
}
