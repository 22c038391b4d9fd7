/*
 * Generates SAS program text that turns the summary result table into ordered axis tuple datasets,
 * one for the column axis and then one for the row axis. For each axis, an AxisSortingInfo decides
 * from the data selection's sort criteria, rank filters and the OLAP sort precedence property
 * whether the axis is ordered by category values alone or by a measure. The code then emits a DATA
 * step that keeps the summary rows whose _TYPE_ bit mask matches, drops the opposing axis
 * categories and adds helper columns. PROC SORT and filtering DATA steps follow; these order the
 * tuples, remove unwanted totals and finally drop the helper columns. The %RESULT_TABLE_NAME%
 * placeholder is left in the text unresolved.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state: all members are static, and the per-axis decisions live in an AxisSortingInfo
 * that is built for each axis.
 */
public class AxisBuildingAndSortingStep {
	/**
	 * Prefixes for helper columns added to the tuple dataset. The drop options use SAS name-prefix
	 * lists such as _isDetail_: to remove them all at once, so any new helper column must use one
	 * of these prefixes or it will stay in the output.
	 */
	private static final String SUBTOTAL_COLUMN_PREFIX = "_subTotal_";
	private static final String ISDETAIL_COLUMN_PREFIX = "_isDetail_";
	private static final String FORMATTED_COLUMN_PREFIX = "_formatted_";
	
	/**
	 * The column axis code (index 0) is emitted before the row axis code (index 1). A
	 * MetadataException raised while reading the selection is rethrown as a GenerationException
	 * carrying the same message.
	 */
	public static String generate(RolapDataSelectionProcessor rolapDataSelectionProcessor) throws GenerationException {
		StringBuffer result = new StringBuffer();
		
		try {
			result.append(generateAxisTuples(rolapDataSelectionProcessor, Role.COLUMN));
			result.append(generateAxisTuples(rolapDataSelectionProcessor, Role.ROW));
		} catch (MetadataException e) {
			throw new GenerationException(e, e.getMessage());
		}
			
		return result.toString();
	}

	private static String generateAxisTuples(RolapDataSelectionProcessor rolapDataSelectionProcessor, Role axisRole) throws GenerationException, MetadataException {
		AxisSortingInfo axisSortingInfo = new AxisSortingInfo(rolapDataSelectionProcessor, axisRole);
		
		// An axis with no category items produces no tuple dataset, and generate then contributes
		// nothing for it.
		if (!axisSortingInfo.isSortApplicable()) {
			return "";
		}
		
		StringBuffer result = new StringBuffer();
				
		result.append(""
			+ "\n\n"
			+ "/**** Build axis " + axisSortingInfo.getAxisIndex() + " tuples ****/"
			+ "\n");
			
		// For example, the row axis (index 1) gives the name %RESULT_TABLE_NAME%Axis1Tuples.
		String axisDataName = "%RESULT_TABLE_NAME%" + "Axis" + axisSortingInfo.getAxisIndex() + "Tuples";

		// The subsetting IF on _TYPE_ comes first, so the statements after it run only for summary
		// rows at the wanted aggregation level of the opposing axis.
		result.append(""
			+ "\ndata " + axisDataName +";\n"
			+ "\tset %RESULT_TABLE_NAME%" + "SUMMARY_FINAL;\n"
			+ generateOpposingAxisTypeCriteria(axisSortingInfo)
			+ generateOpposingAxisCriteria(axisSortingInfo)
			+ "\n"
			+ generateDropOpposingCategories(axisSortingInfo)
			+ "\n"
			+ generateFormatCategories(axisSortingInfo)
			+ generateIsDetailInfo(axisSortingInfo)
			+ "\n"
			+ "run;\n"
			+ "\n"
			);
			
		// A pure category sort needs one sort pass. A sort involving a measure needs two passes: a
		// hierarchy sort so that subtotal values can be carried down, then the final ordering on
		// those values.
		if (axisSortingInfo.isPureCategorySort()) {
			result.append(generatePureCategorySort (axisSortingInfo, axisDataName));
		} else { 
			result.append(generateSortWithMeasureInvolved (axisSortingInfo, axisDataName));
		}
			
		return result.toString();
	}

	/**
	 * The filter step runs under the same BY list as the sort. The helper columns are dropped in
	 * that step because nothing sorts on them afterwards.
	 */
	private static String generatePureCategorySort (AxisSortingInfo axisSortingInfo, String datasetName) {
		StringBuffer result = new StringBuffer();
		
		String sortByCode = generateSortingByCode(axisSortingInfo);
		result.append(generateProcSortStatement(datasetName, sortByCode, ""));
		result.append(generateCategoryAndTotalFilter(axisSortingInfo, datasetName, sortByCode, "(drop=" + ISDETAIL_COLUMN_PREFIX + ": " + SUBTOTAL_COLUMN_PREFIX + ": " + FORMATTED_COLUMN_PREFIX + ":)"));
			
		return result.toString();
	}
	
	/**
	 * The filter step keeps the helper columns, because the second sort orders by _subTotal_ and
	 * _isDetail_ columns. They are dropped only through the output option of that last sort.
	 */
	private static String generateSortWithMeasureInvolved (AxisSortingInfo axisSortingInfo, String datasetName) {
		StringBuffer result = new StringBuffer();
	
		String hierarchyCode = generateHierarchySortByCode(axisSortingInfo);
		result.append(generateProcSortStatement(datasetName, hierarchyCode, ""));
		result.append(generateCategoryAndTotalFilter(axisSortingInfo, datasetName, hierarchyCode, ""));
	
		String sortByCode = generateSortingByCode(axisSortingInfo);
		result.append(generateProcSortStatement(datasetName, sortByCode, "(drop=" + ISDETAIL_COLUMN_PREFIX + ": " + SUBTOTAL_COLUMN_PREFIX + ": " + FORMATTED_COLUMN_PREFIX + ":)"));
		
		return result.toString();
	}

	/**
	 * Rewrites the dataset in place. Its BY statement must match the preceding sort, or the first.
	 * variables would not describe the intended groups.
	 */
	private static String generateCategoryAndTotalFilter (AxisSortingInfo axisSortingInfo, String datasetName, String sortByCode, String dropOption) {
		return ""
			+ "/* keep only rows which are to be shown as tuples */\n"
			+ "data " + datasetName + dropOption + ";\n"
			+ "\tset " + datasetName + ";\n"
			+ "\tby " + sortByCode + ";\n"
			+ generateFirstTupleValueFilter(axisSortingInfo)
			+ "\n"
			+ generateSubtotalColumns (axisSortingInfo)
			+ "\n"
			+ "\t/* filter out totals which should not be shown */\n"
			+ generateTotalFilter(axisSortingInfo)
			+ "run;\n"
			+ "\n";
	}	
	
	/**
	 * The output option is attached to the out= dataset, so a drop list removes columns only from
	 * the sorted result. Input and output name the same dataset, so the sort replaces it.
	 */
	private static String generateProcSortStatement (String datasetName, String byCode, String outputOption) {
		return ""
			+ "/* use sort to create hierarchies */\n"
			+ "proc sort data=" + datasetName + " out=" + datasetName + outputOption + ";\n"
			+ "\tby " + byCode + ";\n"
			+ "quit;\n"
			+ "\n";
	}
	
	/**
	 * A SAS bit-testing constant: positions holding '.' are ignored, and the rest must match
	 * _TYPE_ exactly.
	 */
	private static String generateOpposingAxisTypeCriteria (AxisSortingInfo axisSortingInfo) throws MetadataException, GenerationException {
		return "\n"
			+ "\tif _TYPE_ = '" + makeOpposingTypeMask(axisSortingInfo) + "'b;\n";
	}
	
	private static String generateFirstTupleValueFilter (AxisSortingInfo axisSortingInfo) {
		List items = axisSortingInfo.getCurrentAxisInformation().getCategoryDataItems();
		
		if (items.isEmpty()) {
			return "";
		}
		
		// Only the deepest item is tested, because SAS also sets first.X whenever an earlier BY
		// variable changes. This keeps the first row of every distinct key.
		DataItem deepestItem = (DataItem) CollectionUtil.lastElement(items);
		
		StringBuffer result = new StringBuffer();
		result.append("\n\tif first.");
		result.append(getCategorySortingReference(deepestItem));
		result.append(";");
			
		return result.toString();
	}
	
	/**
	 * Returns the _formatted_ copy of the column when the item sorts on its formatted value. For
	 * example, id C1 gives _formatted_C1, and otherwise C1.
	 */
	private static String getCategorySortingReference (DataItem dataItem) {
		StringBuffer result = new StringBuffer();
		
		if (requiresFormattedSort(dataItem)) {
			result.append(FORMATTED_COLUMN_PREFIX);
		}
		
		result.append(dataItem.getResultSetID()); 
		
		return result.toString();
		
	}
	
	/**
	 * Example: items A then B, A with no sort direction, an outer category sort, and B measure
	 * sorted descending by M. The result is " descending _isDetail_A A descending _isDetail_B
	 * descending M".
	 */
	private static String generateSortingByCode (AxisSortingInfo axisSortingInfo) {
		StringBuffer result = new StringBuffer();
						
		// select sorting items up until last
		List items = axisSortingInfo.getCurrentAxisInformation().getCategoryDataItems();
		// Every item except the deepest gets a detail flag, followed by either its own category
		// value or its parent subtotal from generateSubtotalColumns.
		Iterator iterator = CollectionUtil.exceptLast(items).iterator();		
		while (iterator.hasNext()) {
			DataItem dataItem = (DataItem) iterator.next();
			String dataItemId = dataItem.getResultSetID();				
			String isDetailColumnName = new StringBuffer().append(ISDETAIL_COLUMN_PREFIX).append(dataItemId).toString();
			String subtotalName = new StringBuffer().append(SUBTOTAL_COLUMN_PREFIX).append(dataItemId).toString();

			// detail rows sort ahead of subtotal rows
			result.append(" descending " + isDetailColumnName); 
			
			// determine next sort criteria
			result.append(" ");
			// An outer category sort keeps the parents in category order. Otherwise the parents
			// are ordered by their retained subtotal of the sorting measure, in the measure's
			// direction.
			if (axisSortingInfo.isOuterCategorySort()) {
				result.append(getCategoryItemSortCriteria(dataItem));
			} else {
				if (axisSortingInfo.isMeasureSortDescending()) {
					result.append("descending ");
				}
				result.append(subtotalName);	
			}
		}
		
		// select sorting item of deepest category
		DataItem deepestDataItem = (DataItem) CollectionUtil.lastElement(items);
		
		String deepestDataItemResultId = deepestDataItem.getResultSetID();				
		String deepestIsDetailColumnName = new StringBuffer().append(ISDETAIL_COLUMN_PREFIX).append(deepestDataItemResultId).toString();
		
		result.append(" descending " + deepestIsDetailColumnName); 
		result.append(" "); 
		
		// determine deepest sort criteria
		if (axisSortingInfo.isInnerMostCategoryMeasureSorted()) {
			if (axisSortingInfo.isMeasureSortDescending()) {
				result.append("descending ");
			}
			
			result.append(axisSortingInfo.getSortingMeasure().getResultSetID());
		} else {
			result.append(getCategoryItemSortCriteria(deepestDataItem));
		}
		
		return result.toString();
	}
	
	/**
	 * Prefixes "descending " only for SORT_DESCENDING. Any other direction, including SORT_NONE,
	 * sorts ascending.
	 */
	private static String getCategoryItemSortCriteria (DataItem dataItem) {
		StringBuffer result = new StringBuffer();
		
		if (dataItem.getSortDirection().equals(DataItemActionType.SORT_DESCENDING)) {
			result.append("descending ");
		}
		
		result.append(getCategorySortingReference(dataItem));
		
		return result.toString();
	}	
	
	/**
	 * Emits nothing without a sorting measure. The deepest item gets no subtotal column, because
	 * it is ordered directly on the measure.
	 */
	private static String generateSubtotalColumns(AxisSortingInfo axisSortingInfo) {
		if (!axisSortingInfo.hasMeasureSort()) {
			return "";
		}

		StringBuffer result = new StringBuffer();
		
		Iterator iterator = CollectionUtil.exceptLast(axisSortingInfo.getCurrentAxisInformation().getCategoryDataItems()).iterator();
		while (iterator.hasNext()) {
			DataItem dataItem = (DataItem) iterator.next();		
			
			String subtotalName = new StringBuffer().append(SUBTOTAL_COLUMN_PREFIX).append(dataItem.getResultSetID()).toString();
			
			// RETAIN keeps the value across rows, so every row of a group carries the measure read
			// at the group's first row.
			result.append("\tretain ");
			result.append(subtotalName);
			result.append(";\n");
			result.append("\n");
			// Under the hierarchy sort, ascending _isDetail_ puts rows where an inner category is
			// totalled ahead of its detail rows. So the first row of a parent group normally holds
			// that parent's subtotal.
			result.append("\tif first.");
			result.append(getCategorySortingReference(dataItem));
			result.append(" then ");
			result.append(subtotalName);
			result.append(" = ");
			result.append(axisSortingInfo.getSortingMeasure().getResultSetID());
			result.append(";\n");
			result.append("\n");
		}

		return result.toString();
	}
	
	/**
	 * Orders each category by ascending detail flag and then by its value, with the measure
	 * descending last. Example for items A and B: " _isDetail_A A _isDetail_B B descending M".
	 */
	private static String generateHierarchySortByCode(AxisSortingInfo axisSortingInfo) {
		StringBuffer result = new StringBuffer();

		Iterator iterator = axisSortingInfo.getCurrentAxisInformation().getCategoryDataItems().iterator();
		while (iterator.hasNext()) {
			DataItem dataItem = (DataItem) iterator.next();		
			
			result.append(" " + ISDETAIL_COLUMN_PREFIX);
			result.append(dataItem.getResultSetID());
			result.append(" ");
			result.append(getCategorySortingReference(dataItem));
		}
		
		if (axisSortingInfo.hasMeasureSort()) {
			result.append(" descending ");
			result.append(axisSortingInfo.getSortingMeasure().getResultSetID());
		}

		return result.toString();
	}
	
	private static String generateIsDetailInfo(AxisSortingInfo axisSortingInfo) {
		StringBuffer result = new StringBuffer();

		ROLAPBuilderInformation.AxisInformation axisInformation = axisSortingInfo.getCurrentAxisInformation();
		List dataItems = axisInformation.getCategoryDataItems();
		
		if (dataItems.isEmpty()) {
			return "";
		}
		
		result.append("\t/*Generate information about the current row - is it a detail value or a subtotal*/\n");
		// New numeric variables created after this statement, the detail flags included, default
		// to a length of 3 bytes.
		result.append("\tlength DEFAULT=3;\n");
		Iterator iterator = dataItems.iterator();		
		while (iterator.hasNext()) {
			DataItem dataItem = (DataItem) iterator.next();		
			
			result.append("\t");
			result.append(ISDETAIL_COLUMN_PREFIX);
			result.append(dataItem.getResultSetID());
			result.append("= (_TYPE_ ='");
			// Example: with three categories, an item at category index 2 gives "_isDetail_X=
			// (_TYPE_ ='.1.'b);". The flag is 1 when that category is not totalled in the row.
			result.append(generateSingleCategoryTypeBitMask(axisInformation.getCategoryIndex(dataItem), axisInformation.getROLAPBuilderInformation().getCategoryCount()));
			result.append("'b);\n");
		}
			
		return result.toString();
	}

	/**
	 * oneInIndex is 1-based. For example, (2, 4) gives ".1..". An index outside 1..size gives all
	 * dots.
	 */
	private static String generateSingleCategoryTypeBitMask (int oneInIndex, int size) {
		char[] result = new char[size];
		for (int i = 0; i < size; i++) {
			if (i == oneInIndex - 1) {
				result[i] = '1';
			} else {
				result[i] = '.';
			}
		}
		
		return new String(result);
	}
	
	/**
	 * Per-axis view of the selection. All of its decisions come from the sort criteria chosen in
	 * initializeMeasureSortInfo, plus category sort directions and the OLAP sort precedence
	 * property.
	 */
	private static class AxisSortingInfo {
		private ROLAPBuilderInformation _rolapBuilderInformation;
		private ROLAPFilterAndRankExaminer _filterExaminer;
		private AxisTupleCriteria _sortCriteria;
		private DataSelection _dataSelection;
		private Role _axisRole;
		private boolean _hasExplicitMeasureSort;
				
		/**
		 * The builder information and the axis role must be set before initializeMeasureSortInfo
		 * runs, because hasExplicitSort reads the current axis's categories.
		 */
		private AxisSortingInfo (RolapDataSelectionProcessor rolapDataSelectionProcessor, Role axisRole) throws MetadataException, GenerationException {
			_dataSelection = rolapDataSelectionProcessor.getDataSelection();
			_axisRole = axisRole;
			_rolapBuilderInformation = new ROLAPBuilderInformation(_dataSelection);
			_filterExaminer = new ROLAPFilterAndRankExaminer(_dataSelection);
				
			initializeMeasureSortInfo(axisRole);
		}
		
		/**
		 * The flag has to be set before hasExplicitSort is consulted below. That way a rank filter
		 * supplies the criteria only when the axis has no explicit measure sort and no explicit
		 * category sort.
		 */
		private void initializeMeasureSortInfo(Role axisRole) throws GenerationException, MetadataException {
			List sortItems = _dataSelection.getSortCriteria(axisRole);
			
			if (sortItems.isEmpty()) {
				_hasExplicitMeasureSort = false;
			} else {
				_sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation, sortItems);
				_hasExplicitMeasureSort = true;
			}
				
			// A row/column rank filter takes precedence: its rank qualifiers become the criteria.
			// Otherwise a subtotal rank filter supplies its ranked measure alone.
			if (_filterExaminer.hasRank(axisRole) && !hasExplicitSort()) {
				if (_filterExaminer.getRowColumnRankFilter() != null) {
					_sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation, _filterExaminer.getRowColumnRankFilter().getRankQualifiers());
				} else if (_filterExaminer.getSubtotalRankFilter() != null) {
					_sortCriteria = new AxisTupleCriteria(_rolapBuilderInformation, Collections.singletonList(_filterExaminer.getMeasureInRank()));
				}
			}
		}
		
		/**
		 * Yields an empty list when neither explicit sorting nor a rank filter supplied criteria.
		 */
		private List getNonTotalSortCategories () throws MetadataException, GenerationException {
			if (_sortCriteria == null) {
				return Collections.EMPTY_LIST;
			}
			
			return _sortCriteria.getCategoriesWithNonTotalValueCriteria();
		}
		
		private boolean isPureCategorySort() {
			return !isInnerMostCategoryMeasureSorted() && isOuterCategorySort();
		}
		
		/**
		 * Whether the deepest category on this axis is ordered by the sorting measure.
		 * An explicit sort order on that category wins unless the OLAP sort precedence property is set.
		 */
		private boolean isInnerMostCategoryMeasureSorted() {
			boolean innerMostCategoryMeasureSorted = false;
			
			if (hasMeasureSort()) {
				DataItem deepestCategoryItem = (DataItem) CollectionUtil.lastElement(getCurrentAxisInformation().getCategoryDataItems());
				if (hasExplicitSortOrder(deepestCategoryItem)) {
					innerMostCategoryMeasureSorted = _dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
				} else {
					innerMostCategoryMeasureSorted = true;
				}
			}
			
			return innerMostCategoryMeasureSorted;
		}		
		
		/**
		 * Any direction other than SORT_NONE counts as explicit.
		 */
		private static boolean hasExplicitSortOrder(DataItem dataItem) {
			return !(dataItem.getSortDirection().equals(DataItemActionType.SORT_NONE));
		}
		
		private ROLAPBuilderInformation getRolapBuilderInformation () {
			return _rolapBuilderInformation;
		}
		
		private ROLAPBuilderInformation.AxisInformation getCurrentAxisInformation() {
			return _rolapBuilderInformation.getAxisInformation(getAxisIndex());
		}

		/**
		 * The inverse of getAxisIndex: the column axis faces index 1, and any other role faces
		 * index 0.
		 */
		private ROLAPBuilderInformation.AxisInformation getOpposingAxisInformation() {
			int oppositeAxisIndex = (_axisRole.equals(Role.COLUMN)) ? 1 : 0;
			return _rolapBuilderInformation.getAxisInformation(oppositeAxisIndex);
		}		
		
		private Role getAxisRole() {
			return _axisRole;
		}

		private DataSelection getDataSelection() {
			return _dataSelection;
		}
		
		private boolean isSortApplicable () {
			return (_rolapBuilderInformation.getAxisInformation(getAxisIndex()).getCategoryCount() > 0);
		}
		
		/**
		 * Only COLUMN maps to 0; every other role, not just ROW, maps to 1.
		 */
		private int getAxisIndex () {
			return (_axisRole.equals(Role.COLUMN)) ? 0 : 1;
		}
		
		private boolean hasExplicitCategorySort () {
			Iterator iterator = getCurrentAxisInformation().getCategoryDataItems().iterator();
			
			while (iterator.hasNext()) {
				DataItem dataItem = (DataItem) iterator.next();
				
				if (!dataItem.getSortDirection().equals(DataItemActionType.SORT_NONE)) {
					return true; 
				}
			}
			
			return false;
		}
		
		private boolean hasExplicitMeasureSort() {
			return _hasExplicitMeasureSort;
		}
		
		/**
		 * Either an explicit measure sort or any category item with a direction set counts.
		 */
		private boolean hasExplicitSort() {
			return hasExplicitMeasureSort() || hasExplicitCategorySort();	
		}
		
		private DataItem getSortingMeasure () {
			if (_sortCriteria == null) {
				return null;
			}
			
			return _sortCriteria.getMeasure();
		}
		
		/**
		 * True whenever the criteria, whether explicit or rank-derived, name a measure.
		 */
		private boolean hasMeasureSort () {
			return getSortingMeasure() != null;
		}
		
		/**
		 * An explicit measure sort takes its direction from the selection's axis sort direction.
		 * Otherwise the rank filter examiner decides.
		 */
		private boolean isMeasureSortDescending() {
			boolean descending = false;
			if (hasExplicitMeasureSort()) {
				if (_dataSelection.getSortDirection(_axisRole).equals(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING)) {
					descending = true;
				}
			} else {
				descending = _filterExaminer.isSortDescending();
			}
			return descending;
		}			
		
		private List getNonTotalSortCriteriaValues() {
			if (_sortCriteria == null) {
				return Collections.EMPTY_LIST;
			}
			
			return _sortCriteria.getNonTotalCriteriaValues();
		}
		
		/**
		 * With an explicit category sort, the category order stays outermost unless an explicit
		 * measure sort exists and the precedence property is set. Without one, any measure sort,
		 * including a rank-derived one, moves the ordering to subtotals.
		 */
		private boolean isOuterCategorySort() {
			boolean hierarchical = _dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
			boolean outerCategorySort = true;
					
			if (hasExplicitCategorySort()) {
				if (hasExplicitMeasureSort() && hierarchical) {
					outerCategorySort = false;
				}
			} else {
				if (hasMeasureSort()) {
					outerCategorySort = false;
				}
			}
		
			return outerCategorySort;
		}		
	}

	/**
	 * A bit mask to identify which categories values (e.g. from ROW) should be dropped
	 * Opposing axis = Columns when sorting on ROW
	 */
	private static String makeOpposingTypeMask (AxisSortingInfo axisSortingInfo) throws MetadataException, GenerationException {
		// Builds one character for each category item of the whole selection, in builder order,
		// and not only for the opposing axis.
		DataSelection dataSelection = axisSortingInfo.getDataSelection();
		List nonTotalSortCriteria = axisSortingInfo.getNonTotalSortCategories();
		
		StringBuffer result = new StringBuffer();
		List allColumnItems = axisSortingInfo.getRolapBuilderInformation().getCategoryItems();
		
		Iterator iterator = allColumnItems.iterator();
		while (iterator.hasNext()) {
			DataItem dataItem = (DataItem) iterator.next();
			Role dataItemRole = dataSelection.getResultItemRole(dataItem);
				
			if (!axisSortingInfo.getAxisRole().equals(dataItemRole)) {
				// Current axis positions stay '.' (ignored). Opposing categories must be at detail
				// level ('1') for a pure category sort or when pinned by a criteria value, and
				// totalled ('0') otherwise. Example: with items [R (row), C (column)] and a row
				// measure sort with no pinned values, the result is ".0".
				if (!axisSortingInfo.isPureCategorySort() && !nonTotalSortCriteria.contains(dataItem)) {
					result.append('0');
				} else {	
					result.append('1');
				}
			} else {
				result.append('.');
			}
		}

		return result.toString();
	}
		
	/**
	 * Add a filter for the opposing axis only when there are non-total restrictions
	 */
	private static String generateOpposingAxisCriteria (AxisSortingInfo axisSortingInfo) throws GenerationException {
		StringBuffer result = new StringBuffer();
		
		List nonTotalCriteriaValues = axisSortingInfo.getNonTotalSortCriteriaValues();
		
		// Needs both a sorting measure and at least one non-total criteria value. Otherwise the
		// rows kept by the _TYPE_ test are used unchanged.
		if (!axisSortingInfo.hasMeasureSort() || axisSortingInfo.getNonTotalSortCriteriaValues().isEmpty()) {
			return "";
		}

		result.append("\n");
		result.append("\t/* identify a specific column and put missings for values which are really results of empty crossings */\n");
		// Rows whose opposing categories differ from the criteria values get a missing measure, so
		// they cannot affect the measure ordering.
		result.append("\tif not(");
		List opposingCategoryItems = axisSortingInfo.getOpposingAxisInformation().getCategoryDataItems();
		Iterator iterator = nonTotalCriteriaValues.iterator();
		while (iterator.hasNext()) {
			String criteriaValue = (String) iterator.next();
			result.append(ROLAPStepGenerationUtil.generateCategoryEqualValue(criteriaValue, opposingCategoryItems));
			if (iterator.hasNext()) {
				result.append("AND ");
			}
		}
		String measureResultId = axisSortingInfo.getSortingMeasure().getResultSetID();
		result.append(") then " + measureResultId + "=.;\n");
		
		return result.toString();
	}

	/**
	 * Removes the columns of the opposing axis categories. The rows already selected by _TYPE_ are
	 * not affected.
	 */
	private static String generateDropOpposingCategories(AxisSortingInfo axisSortingInfo) {
		StringBuffer result = new StringBuffer();

		List opposingAxisCategoryDataItems = axisSortingInfo.getOpposingAxisInformation().getCategoryDataItems();
		
		if (opposingAxisCategoryDataItems.isEmpty()) {
			return "";
		}
		
		result.append("\t/*only keep the categories on the axis we are sorting on*/\n");
		result.append("\tdrop");
		Iterator iterator = opposingAxisCategoryDataItems.iterator();		
		while (iterator.hasNext()) {
			DataItem dataItem = (DataItem) iterator.next();			
			String resultSetId = dataItem.getResultSetID();
			result.append(" ");
			result.append(resultSetId);
		}

		result.append(";\n");
			
		return result.toString();
	}	
	
	private static String generateFormatCategories(AxisSortingInfo axisSortingInfo) {
		StringBuffer result = new StringBuffer();
		
		Iterator iterator = axisSortingInfo.getCurrentAxisInformation().getCategoryDataItems().iterator();
		while (iterator.hasNext()) {
			DataItem dataItem = (DataItem) iterator.next();	
			
			if (requiresFormattedSort(dataItem)) {				
				String dataItemName = GenerationUtil.generateFormat(dataItem);			
				String resultSetId = dataItem.getResultSetID();
				String categorySortingReference = getCategorySortingReference(dataItem);
				result.append("	");
				result.append(categorySortingReference).append(" = ");
				
				// The format "$." leaves the value unchanged, so a plain copy is emitted instead
				// of a PUT call.
				if ("$.".equals(dataItemName)) {
					result.append(resultSetId);
				} else {
					result.append("PUT(").append(resultSetId).append(",").append(dataItemName).append(")");
				}
				
				result.append(";\n");	
			}
		}		

		// The explanatory header is inserted only when at least one item needed formatting, so an
		// axis with none adds no text.
		if (result.length() > 0) {
			result.insert(0, "\t/* format categories which are to be sorted on formatted value */\n");
			result.append("\n");		
		}
		
		return result.toString();
	}
	
	private static boolean requiresFormattedSort(DataItem dataItem) {
		boolean requiresFormattedSort = dataItem.isFormattingForced();
		
		switch (dataItem.getExpression().getExpressionType()) {
			// these expression types are never sorted on their formatted value
			case 2:
			case 4:
			case 5:
			case 6:
				requiresFormattedSort = false;
				break;
			default:
				break;
		}

		return requiresFormattedSort;
	}
	
	/**
	 * Example: categories at indices {1, 2} out of 3, with subtotals and grand totals, give "if
	 * _type_ = '11.'b or _type_ = '10.'b or _type_ = '00.'b;".
	 */
	private static String generateTotalFilter(AxisSortingInfo axisSortingInfo) {
		ROLAPBuilderInformation.AxisInformation currentAxisInformation = axisSortingInfo.getCurrentAxisInformation();
		int categoryCount = axisSortingInfo.getRolapBuilderInformation().getCategoryCount();
		int[] categoryIndices = currentAxisInformation.getCategoryIndices();		
		
		List masks = new ArrayList();
		
		// The detail mask is always present, so the condition is never empty. Subtotal and grand
		// total rows pass only when the axis requests them.
		masks.add(makeDetailMask(categoryIndices, categoryCount));
		
		if (currentAxisInformation.hasSubTotals()) {
			masks.addAll(makeSubtotalMasks(categoryIndices, categoryCount));
		}
		
		if (currentAxisInformation.hasGrandTotals()) {
			masks.add(makeGrandTotalMask(categoryIndices, categoryCount));
		}
		
		StringBuffer result = new StringBuffer();
		result.append("\t");
		result.append("if ");
		Iterator iterator = masks.iterator();
		while (iterator.hasNext()) {
			String mask = (String) iterator.next();
			
			result.append("_type_ = '");
			result.append(mask);
			result.append("'b");
			
			if (iterator.hasNext()) {
				result.append(" or ");
			}			
		}
		
		result.append(";\n");
		return result.toString();
	}

	/**
	 * Example: indices {1, 3} out of 3 give "0.0". Category indices are 1-based, hence the -1.
	 */
	private static String makeGrandTotalMask(int[] categoryIndices, int categoryCount) {
		char[] grandTotalMask = ArrayUtils.repeat('.', categoryCount);
		
		for (int i = 0; i < categoryIndices.length; i++) {
			char c = '0';
			grandTotalMask[categoryIndices[i] - 1] = c;
		}
		
		return String.valueOf(grandTotalMask);
	}

	/**
	 * Example: indices {1, 3} out of 3 give "1.1".
	 */
	private static String makeDetailMask(int[] categoryIndices, int categoryCount) {
		char[] detailMask = ArrayUtils.repeat('.', categoryCount);
		
		for (int i = 0; i < categoryIndices.length; i++) {
			char c = '1';
			detailMask[categoryIndices[i] - 1] = c;
		}
		
		return String.valueOf(detailMask);	
	}
	/**
	 * Builds one mask per proper prefix level, longest first. Example: indices {1, 2, 3} give
	 * "110" then "100". A single category yields no masks.
	 */
	private static List makeSubtotalMasks(int[] categoryIndices, int categoryCount) {
		List result = new ArrayList();
		char[] mask = ArrayUtils.repeat('.', categoryCount);

		// The same array is reused on every pass. This is safe because each pass rewrites every
		// axis position.
		for (int oneZeroIndex = categoryIndices.length; oneZeroIndex > 1; oneZeroIndex--) {
			for (int oneIndex = categoryIndices.length; oneIndex > 0; oneIndex--) {
				if (oneIndex >= oneZeroIndex) {
					mask[categoryIndices[oneIndex - 1] - 1] = '0';
				} else {
					mask[categoryIndices[oneIndex - 1] - 1] = '1';
				}
			}
			result.add(String.valueOf(mask));		
		}
		
		return result;
	}
	

}
