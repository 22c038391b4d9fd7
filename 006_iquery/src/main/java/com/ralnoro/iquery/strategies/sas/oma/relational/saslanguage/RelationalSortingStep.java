/*
 * Builds a SQL step that reorders a result table and keeps only its output columns, and decides
 * which data items take part in that ordering. getRelationalSortingItems turns the data
 * selection's effective sort precedence into RelationalItem objects, keeping only items that pass
 * the isValidInSort rules. generate renders a list of such items into an ORDER BY clause and
 * passes it to addRelationalSort. That method creates a second table with only the output-result
 * columns of the source, drops the source and renames the copy back to the source name, so the
 * table name the caller holds stays in use. isSortingStepNeeded reports whether any rank,
 * fraction-of-total or hidden-aggregate sort calls for this step.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods; the logger is its only field, so nothing is shared between calls.
 */
public class RelationalSortingStep {

	/**
	 * Only checked in writeSQLSortItems, where debug level adds a trailing comment to each
	 * rendered sort item, so the generated SQL text depends on the logging level.
	 */
	private static final Logger _logger = LogManager
			.getLogger(RelationalSortingStep.class);

	public static String generate(DataSelectionProcessorAbstract dsProcessor,
			DataSelection dataSelection, String tableName, List<RelationalItem> sortingItems)
			throws GenerationException {
		
		// Scratch table for the sorted copy, e.g. table "t" gives "ts1"; addRelationalSort renames
		// it back to tableName once the original is dropped.
		String tempTableName = tableName + "s1";
		List<SQLComponentAbstract> compositeList = new ArrayList<SQLComponentAbstract>();

		StringBuffer sortItemsClause = new StringBuffer();
		// FoT sorts are neither skipped nor inverted here, so every item is rendered and the count
		// is zero only when sortingItems is empty.
		int countOfSortItems = writeSQLSortItems(sortItemsClause, dsProcessor, sortingItems,
				false, false);

		String sortComment;
		String sortOrder;
		// With no items sortOrder stays null, so no ORDER BY is written and only the unordered
		// note follows the FROM; the step still runs because it also narrows the table to output
		// columns.
		if (countOfSortItems > 0) {
			sortComment = null;
			sortOrder = sortItemsClause.toString();
		} else {
			// No sorting
			sortComment = "\t/* no query or rank sort items, results are un-ordered */";
			sortOrder = null;
		}
		if (countOfSortItems > 0) {
			SQLStatementFactory.addText(compositeList, "/* Sort the results by query sort orders */\n");
		} else {
			SQLStatementFactory.addText(compositeList, "/* Reorder columns and drop temporary columns */\n");
		}
		addRelationalSort(compositeList, dsProcessor, dataSelection, tableName, tempTableName,
				sortComment, sortOrder);
		return SQLComponentAbstract.writeCompositeList(compositeList);
	}

	/**
	 * The order of additions matters: the create-table-as statement is ended before tableName is
	 * dropped, and the drop precedes the rename, which reuses tableName as its target.
	 */
	public static void addRelationalSort(List<SQLComponentAbstract> compositeList,
			DataSelectionProcessorAbstract dsProcessor, DataSelection dataSelection, String tableName,
			String otherTableName, String sortComment, String sortOrder)
			throws GenerationException {

		SQLStatementFactory.addStartProcSql(compositeList, dsProcessor, true, null);
		SQLStatementFactory.addStartSqlStatement(compositeList, dsProcessor);
		SQLStatementFactory.addCreateTableAs(compositeList, dsProcessor, otherTableName);
		StringBuffer sortQuery = new StringBuffer();
		sortQuery.append("    select \n");
		appendSQLOutputItems(sortQuery, dsProcessor, dataSelection);
		sortQuery.append("\n    from " + tableName);
		if (sortOrder != null) {
			sortQuery.append("\n    order by");
			// When both are given, the comment sits on the ORDER BY line, because
			// writeSQLSortItems starts every item with a newline.
			if (sortComment != null) {
				sortQuery.append(sortComment);
			}
			sortQuery.append(sortOrder);
		} else {
			if (sortComment != null) {
				sortQuery.append(sortComment);
			}
		}
		SQLStatementFactory.addText(compositeList, sortQuery);
		SQLStatementFactory.addEndSqlStatement(compositeList, dsProcessor);
		SQLStatementFactory.addDropTableByName(compositeList, dsProcessor, tableName);
		SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);
		SQLStatementFactory.addText(compositeList, "/* rename the output */\n");
		SQLStatementFactory.addProcDataSetsRename(compositeList, otherTableName, tableName);
	}

	/**
	 * Writes, in selection order, the generated identifier of each selected item whose role passes
	 * Role.isOutputResultRole, separated by a comma and newline-tab; other columns are left out of
	 * the copy, which is how temporary columns are dropped. If no item qualifies, only the tab is
	 * written.
	 */
	private static void appendSQLOutputItems(StringBuffer sql,
			DataSelectionProcessorAbstract dsProcessor, DataSelection dataSelection)
			throws GenerationException {

		sql.append("\t");
		String delim = "";
		List<SelectedItem> selectedItems = dataSelection.getSelectedItems();
		Iterator<SelectedItem> iter = selectedItems.iterator();
		while (iter.hasNext()) {

			SelectedItem selectedItem = iter.next();

			Role role = selectedItem.getRole();

			boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
			if (isOutputResultItem) {
				DataItem resultItem = selectedItem.getItem();
				String resultid = dsProcessor.generateColumnIdentifier(resultItem.getResultSetID());
				sql.append(delim).append(resultid);
				delim = ",\n\t";
			}
		}
	}

	/**
	 * Each kept item is rendered by RelationalItem.generate with invertSortDirections passed
	 * through. An FoT item skipped under ignoreFotSorts writes only a SQL comment and leaves delim
	 * unchanged: for items A, FoT B, C the text is "\n\tA", the comment, then ",\n\tC", so the
	 * comma falls after the comment and the list stays well formed. The return value counts
	 * rendered items only.
	 */
	public static int writeSQLSortItems(StringBuffer sql,
			DataSelectionProcessorAbstract dataSelectionProcessor,
			List<RelationalItem> sortingItems,
			boolean invertSortDirections,
			boolean ignoreFotSorts) throws GenerationException {
		int numSortItems = 0;
		String delim = "";
		for (RelationalItem sortingItem : sortingItems) {
			// The alias is used only in the comment written for a skipped FoT item.
			String strAlias = dataSelectionProcessor.generateColumnIdentifier(sortingItem
					.getResultSetID());
			boolean isSortByFotItem = sortingItem.isFotItem();
			if (isSortByFotItem && ignoreFotSorts) {
				// Carefully ignore this sort clause for the moment
				sql.append("\n\t/* FoT item sort ignored while ranking. ResultSetID = ").append(
						strAlias).append(" */");
			} else {
				sql.append(delim).append("\n\t");
				String sortingItemSql = sortingItem.generate(dataSelectionProcessor,
						invertSortDirections);
				sql.append(sortingItemSql);
				if (_logger.isDebugEnabled()) {
					if (sortingItem.isSortByFormattedValue()) {
						sql.append(" /* biq-030: sort by formatted values using alias */");
					} else {
						sql.append(" /* biq-030: sort by unformatted values using alias */");
					}
				}
				// Set after the first rendered item, so the list never starts with a comma.
				delim = ",";
				numSortItems++;
			}
		}
		return numSortItems;
	}

	/**
	 * Keeps the effective sort precedence order; items for which newSortingItem returns null are
	 * dropped, so the list can be shorter than the precedence list or empty.
	 */
	public static List<RelationalItem> getRelationalSortingItems(DataSelection dataSelection,
			boolean isRolap) throws GenerationException {
		List<RelationalItem> sortingItems = new ArrayList<RelationalItem>();
		List<DataItem> dataItems = dataSelection.getEffectiveSortOrderPrecedence();
		Iterator<DataItem> iterator = dataItems.iterator();
		while (iterator.hasNext()) {
			DataItem sortItem = iterator.next();
			RelationalItem sortingItem = newSortingItem(dataSelection, sortItem, isRolap);
			if (sortingItem != null) {
				sortingItems.add(sortingItem);
			}
		}
		return sortingItems;
	}

	/**
	 * Whether the rows are sorted by a sorting step after the query instead of by its ORDER BY:
	 * when a rank, a fraction of grand total or a sort on a hidden aggregate is post-processed.
	 */
	public static boolean isSortingStepNeeded(DataSelection dataSelection) throws GenerationException {
		// The checks run in this order and stop at the first true result.
		return DataRetrievalUtil.isModelRanked(dataSelection)
			|| FractionOfTotalUtil.checkGrandTotalComparisonItems(dataSelection)
			|| isModelSortedByHiddenAggregates(dataSelection);
	}

	/**
	 * Returns true at the first sort item that has a direction other than SORT_NONE, is not detail
	 * usage, and whose role is neither an output result role nor an inactive role. A null
	 * dataSelection gives false. The role comes from the first selected item equal to the sort
	 * item, as in getRole; BACKGROUND is not checked separately here.
	 */
	public static boolean isModelSortedByHiddenAggregates(DataSelection dataSelection)
			throws GenerationException {
		boolean hasSortsOnHiddenAggregates = false;
		if (dataSelection != null) {
			List<DataItem> sortItems = dataSelection.getEffectiveSortOrderPrecedence();
			for (int index = 0; index < sortItems.size(); index++) {
				DataItem sortItem = sortItems.get(index);

				if (sortItem.getSortDirection() != DataItemActionType.SORT_NONE) {

					boolean notDetail = sortItem.getUsage() != DataItemActionType.USAGE_DETAIL;
					if (notDetail) {

						Role role = null;
						Iterator<SelectedItem> it = dataSelection.getSelectedItems().iterator();
						while (it.hasNext()) {
							SelectedItem selectedItem = it.next();
							DataItem dataItem = selectedItem.getItem();
							if (dataItem.equals(sortItem)) {
								role = selectedItem.getRole();
								break; // found it
							}
						}

						boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
						if (!isOutputResultItem) {
							boolean isInactiveResultItem = Role
									.isInactiveRole(dataSelection, role);
							if (!isInactiveResultItem) {
								hasSortsOnHiddenAggregates = true;
								break;
							}
						}
					}
				}

			}
		}
		return hasSortsOnHiddenAggregates;
	}

	/*
	 * Creates and populates a RelationalItem object based on the assoc DataSelection and
	 * DataItem. Returns null if the assoc DataItem is not used for sorting.
	 */
	public static RelationalItem newSortingItem(DataSelection dataSelection, DataItem sortItem,
			boolean isRolap) throws GenerationException {

		RelationalItem sortingItem = null;

		DataItemActionType sortDirection = sortItem.getSortDirection();

		// Null when no selected item equals sortItem; it is passed unchanged to the Role checks.
		Role resultItemRole = getRole(dataSelection, sortItem);
		boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, resultItemRole);
		boolean isInactiveResultItem = Role.isInactiveRole(dataSelection, resultItemRole);
		boolean groupByFormattedValue = GenerationUtil.useFormattedValueForGrouping(sortItem);
		DataItemActionType usage = sortItem.getUsage();
		StructureOfDataItem structure = sortItem.getStructure();
		// isRolap comes from the caller here, while the four-argument isValidInSort derives it
		// from the ROW result items.
		boolean useInSort = isValidInSort(dataSelection, sortItem, sortDirection,
				isOutputResultItem, isInactiveResultItem, groupByFormattedValue, usage, structure,
				isRolap);

		if (useInSort) {
			// Use the internal resultSetID in the temporary table, not the column name
			String resultSetID = sortItem.getResultSetID();
			// The FoT flag lets writeSQLSortItems leave this item out of a ranking sort.
			boolean isSortByFotItem = FractionOfTotalUtil.isFractionOfTotalItem(sortItem);
			String format = GenerationUtil.generateFormat(sortItem);
			boolean sortByFormattedValue = GenerationUtil.useFormattedValueForSorting(sortItem);
			// Sorting by formatted value needs a usable format
			if (sortByFormattedValue) {
				// Formatted sorting is kept only with a usable format: null, blank after trimming,
				// or exactly "$." turns it off, e.g. a format of "  " gives false, so the item
				// sorts by its raw value.
				sortByFormattedValue = (format != null && format.trim().length() > 0 && !format
						.equals("$."));
			}
			sortingItem = new RelationalItem(resultSetID, sortDirection, isSortByFotItem,
					sortByFormattedValue, format, isOutputResultItem, isInactiveResultItem, usage,
					groupByFormattedValue);
		}
		return sortingItem;
	}

	/**
	 * Linear scan by equals; the first matching selected item wins, and null is returned when none
	 * matches.
	 */
	private static Role getRole(DataSelection dataSelection, DataItem sortItem) {
		Role resultItemRole = null;

		// scan all data selection items
		Iterator<SelectedItem> it = dataSelection.getSelectedItems().iterator();
		while (it.hasNext()) {

			SelectedItem selectedItem = it.next();
			DataItem dataItem = selectedItem.getItem();
			if (dataItem.equals(sortItem)) {
				resultItemRole = selectedItem.getRole();
				break;
			}
		}
		return resultItemRole;
	}

	/*
	 * A sort item is valid if it is sorted ascending or descending and is either an output result
	 * item, or an active item that is not a category grouped by unformatted value in a ROLAP query.
	 */
	public static boolean isValidInSort(DataSelection dataSelection, DataItem sortItem)
			throws GenerationException {

		Role role = getRole(dataSelection, sortItem);
		boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
		// BACKGROUND counts as inactive here in addition to what isInactiveRole reports;
		// newSortingItem does not add this check.
		boolean isInactiveResultItem = (role == Role.BACKGROUND)
				|| Role.isInactiveRole(dataSelection, role);
		boolean useInSort = isValidInSort(dataSelection, sortItem, isOutputResultItem,
				isInactiveResultItem);
		return useInSort;
	}

	/*
	 * A sort item is valid if it is sorted ascending or descending and is either an output result
	 * item, or an active item that is not a category grouped by unformatted value in a ROLAP query.
	 */
	public static boolean isValidInSort(DataSelection dataSelection, DataItem item,
			boolean isOutputItem, boolean isInactiveItem) throws GenerationException {

		DataItemActionType itemDirection = item.getSortDirection();
		DataItemActionType itemUsage = item.getUsage();
		StructureOfDataItem itemStructure = item.getStructure();
		boolean isRolap;
		try {
			// Any ROW result item marks the query as ROLAP; a MetadataException from the lookup is
			// treated as non-ROLAP and not propagated.
			isRolap = (dataSelection.getResultItems(Role.ROW).size() > 0);
		} catch (MetadataException e) {
			isRolap = false;
		}
		boolean groupByFormattedValue = GenerationUtil.useFormattedValueForGrouping(item);
		boolean isValidSortItem = isValidInSort(dataSelection, item, itemDirection, isOutputItem,
				isInactiveItem, groupByFormattedValue, itemUsage, itemStructure, isRolap);
		return isValidSortItem;
	}

	/**
	 * Only ascending or descending directions can qualify, and output items always do. Worked
	 * cases: a non-output, active category grouped by raw value with isRolap true gives false; the
	 * same item grouped by formatted value gives true; an inactive non-output item gives false
	 * whatever its usage.
	 */
	public static boolean isValidInSort(DataSelection dataSelection, DataItem sortItem,
			DataItemActionType sortDirection, boolean isOutputResultItem,
			boolean isInactiveResultItem, boolean groupByFormattedValue,
			DataItemActionType usage, StructureOfDataItem structure, boolean isRolap) {
		boolean useInSort = false;

		if (sortDirection == DataItemActionType.SORT_ASCENDING
				|| sortDirection == DataItemActionType.SORT_DESCENDING) {
			if (isOutputResultItem) {
				useInSort = true;
			} else {
				// In this method "hidden" means non-output and not inactive.
				boolean isHidden = !isInactiveResultItem;
				if (isHidden) {
					useInSort = true;
					if (useInSort) {
						// Hidden categories grouped by unformatted value are not sorted in
						// ROLAP queries
						boolean isCategory = (usage == DataItemActionType.USAGE_CATEGORY);
						if (isCategory) {
							if (!(groupByFormattedValue) && isRolap) {
								useInSort = false;
							}
						}
					}
				}
			}
		}
		return useInSort;
	}

}
