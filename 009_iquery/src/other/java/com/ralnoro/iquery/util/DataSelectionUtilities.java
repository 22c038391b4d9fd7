package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinRelationshipType;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryFactory;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class is a collection of utility methods for
 * manipulating business query and information map objects.
 */

public class DataSelectionUtilities {

	/**
	 * Returns true only for items with forced formatting. With a query, the result is false when
	 * the item has category usage, its expression type is 2, 4, 5 or 6, and the query returns
	 * unformatted data. With a null query, a forced item always counts as pre-formatted.
	 */
	public static boolean isDataPreFormatted(BusinessQuery query, DataItem item) {
		boolean dataIsPreFormatted = false;
		if (item.isFormattingForced()) {
			dataIsPreFormatted = true;
			if (query != null) {
				boolean isUnFormattedDataReturned = query
						.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
				// getExpression is called only when a query is given.
				int exprType = item.getExpression().getExpressionType();
				dataIsPreFormatted = !((item.getUsage() == DataItemActionType.USAGE_CATEGORY
						&& (item.getSortDirection() != DataItemActionType.SORT_NONE || isUnFormattedDataReturned)
						&& (exprType == 4
								|| exprType == 5
								|| exprType == 6
								|| exprType == 2) 
								&& isUnFormattedDataReturned) 
							);
			}
		}

		return dataIsPreFormatted;
	}

	/**
	 * This method returns the AccessPathToRelationalData of the first data source table
	 * in the map, with a new preassigned library with the passed in libraryLabel
	 * set as its relational schema.
	 * 
	 * @param physicalTableLibraryLabel - user label for Library in physical tables.
	 * @throws MetadataException
	 */
	public static AccessPathToRelationalData getPhysicalTableAccessPath (InformationMap psMap, String physicalTableLibraryLabel) throws MetadataException {
		AccessPathToRelationalData aptrd = null;
		// The map must hold at least one DataSourceTable, or get(0) throws. Only the first one is
		// used.
		aptrd = ((DataSourceTable)psMap.getObjects(false, DataSourceTable.class).get(0)).getAccessPath();
		
		InMemorySASLibrary library = InMemoryFactory.getInstance().newSASLibrary();
		library.setIsPreassigned(true);
		library.setLabel(physicalTableLibraryLabel);
		List softServers = new ArrayList();
		// The library lists exactly one server, the one from the access path.
		softServers.add(aptrd.getServer());
		library.setSoftwareServers((List) softServers);

		// The schema is set on the access path obtained from the table, and that same object is
		// returned; no new access path is built.
		aptrd.setRelationalSchema(library);
		return aptrd;	
	}

	/**
	 * This method creates a DataSelection over an in-memory table whose columns
	 * are built from the non-hidden result items of the given selection.
	 *  
	 * @throws MetadataException
	 */
	public static DataSelection getDataSelectionForPhysicalTable(IntelligentQueryMetadataServiceInterface dataExpPkg,
			DataSelection selectionForTablePkg, AccessPathToRelationalData accessPathForTablePkg, String memoryTableLabel) throws MetadataException {
		DataSelection ds = null;
		accessPathForTablePkg.getRelationalSchema();
		InformationMap psMap = dataExpPkg.newInformationMap(selectionForTablePkg.getSession());
		InMemoryTable memTable = InMemoryFactory.getInstance().newTable();
		memTable.setLabel(memoryTableLabel);
		memTable.setAccessPath(accessPathForTablePkg);
		memTable.setDataSetOptionsAsString("");
		List columnList = new ArrayList();
		List selItems = selectionForTablePkg.getResultItems();
		Column column = null;
		// Hidden result items are skipped, so the table has one column per non-hidden result item,
		// in result order.
		for (int i=0; i<selItems.size(); i++) {
			DataItem item = (DataItem)selItems.get(i);
			if (selectionForTablePkg.getResultItemRole(item) == Role.HIDDEN){
				continue;
			}
			column = createColumn(item, memTable);
			columnList.add(column);
		}
		memTable.setColumns(columnList);
		DataSourceTable dst =  (DataSourceTable) psMap.newDataSourceTable(accessPathForTablePkg, memTable);
		psMap.addDataSource(dst);
		List columns = dst.getColumns();
		Iterator colIt = columns.iterator();
		while (colIt.hasNext()) {
			column = (Column)colIt.next();
			DataItem item = psMap.newDataItem();
			item.setExpression(column);
			item.setLabel(column.getLabel());
			// Result set IDs come from the column SAS names, which createColumn took from the
			// source items' IDs, so matching by ID still lines up.
			item.setResultSetID(column.getSasName());
			psMap.addBusinessItem(item);
		}
		ds = DataSelectionFactory.newDataSelection(psMap);
		List items = (List) psMap.getObjects(false, DataItem.class);
		Iterator ps_it = items.iterator();
		while (ps_it.hasNext()) {
			DataItem item = (DataItem)ps_it.next();
			DataItemReference newItem = ds.newDataItemReference(item);
			newItem.setResultSetID(item.getResultSetID());
			ds.addBusinessItem(newItem);
			// Every column becomes a visible COLUMN result.
			ds.addResultItem(newItem, Role.COLUMN);
		}
		return ds;
	}

	/**
	 * Returns a data selection with distinct result data items from a given data
	 * selection sorted by the given list of data items.
	 * 
	 * @param itemsToSortByItem - data items to sort by
	 * @param joinTable - table the sort items are joined from
	 * @param keyColumns - key columns for the joinTable
	 * @throws MetadataException
	 */
	public static DataSelection getDataSelectionSortedByItems(DataSelection ds,
			List itemsToSortByItem,
			DataSourceTable joinTable,
			List keyColumns) throws MetadataException {
		
		DataSelection extDataSelection = ds;
		// A null or empty list returns ds itself, unchanged.
		if (itemsToSortByItem != null && !itemsToSortByItem.isEmpty()) {
			extDataSelection = _getDataSelectionForSorting(ds,
					itemsToSortByItem, 
					joinTable, keyColumns);
		}
		return extDataSelection;
	}

	/**
	 * Returns a data selection with the result data items from a given data
	 * selection and some extra data items.
	 * 
	 * @param extraItems - data items to add
	 * @param joinTable - table the extra items are joined from
	 * @param keyColumns - key columns for the joinTable
	 * @throws MetadataException
	 */
	public static DataSelection getDataSelectionWithExtraItems(DataSelection ds,
			List extraItems,
			DataSourceTable joinTable,
			List keyColumns) throws MetadataException {
		DataSelection extDataSelection = ds;
		// A null or empty list returns ds itself, unchanged.
		if (extraItems != null && !extraItems.isEmpty()) {
			extDataSelection = _getDataSelectionForExtraItems(ds, 
					extraItems, 
					joinTable, keyColumns);
		}
		return extDataSelection;
	}
	
	/**
	 * Returns a data selection that meets the data requirement needed to 
	 * display MA map data nodes. Which includes all result items from the given
	 * data selection, all filter items and the passed in extraDataItems.
	 *
	 * @param filterItems - list of filter items from the associated data model
	 * @param dataItems - list of data items from the associated data model
	 * @throws MetadataException
	 */
	public static DataSelection getDataSelectionForMAMapNode(DataSelection ds,
			List filterItems,
			DataSourceTable joinTable,
			List dataItems,
			List extraDataItems) throws MetadataException {
		DataSelection extDataSelection = ds;
		
		// Unlike the other two entry points, this always wraps, even with no extra items. All
		// three lists must be non-null.
		extDataSelection = _getDataSelectionForMapNode(ds,
				filterItems, 
				joinTable,
				dataItems,
				extraDataItems);
		return extDataSelection;
	}

	/*---------------------------------------------------------------
	 * Helper methods
	 *--------------------------------------------------------------*/

	/**
	 * Implementation method for getDataSelectionSortedByItems.
	 * 
	 * @throws MetadataException
	 */
	private static DataSelection _getDataSelectionForSorting(DataSelection selection,
			List extraItems,
			DataSourceTable joinTable,
			List keyColumns) throws MetadataException {
		// joinTable - table the sort items come from
		// extraItems - items that we have to join to to sort by
		// keyColumns - join keys

		DataSelection extDs = null;

		// don't copy the selection but join to original, wrapped DS

		extDs = _wrapSelectionForUsingExtraColumns(selection, 
				extraItems, 
				joinTable, keyColumns);

		/*
		 * Generate HIDDEN items on the wrapped ds for all sort items.
		 * Duplicates should not be generated.
		 */
		List sortItems = _getNearlyEquivalentSortItems(extDs, extraItems);

		// Sort precedence follows the order of extraItems, and each item carries its own sort
		// direction.
		extDs.setSortOrderPrecedence(sortItems);
		
		return extDs;
	}

	/**
	 * Implementation method for getDataSelectionWithExtraItems.
	 * 
	 * @throws MetadataException
	 */
	private static DataSelection _getDataSelectionForExtraItems(DataSelection selection,
			List extraItems,
			DataSourceTable joinTable,
			List keyColumns) throws MetadataException {
		// joinTable - table the extra items come from
		// extraItems - items we need to add to this selection
		// keyColumns - join keys

		// don't copy the selection but join to original, wrapped DS
		DataSelection extDs = _wrapSelectionForUsingExtraColumns(selection, 
				extraItems, 
				joinTable, keyColumns);

		/*
		 * Add the extra items as result columns of the wrapped ds.
		 * Duplicates should not be generated.
		 */
		List extraDataItems = _getNearlyEquivalentResultItems(extDs, extraItems);
		// Items already present as results are reused, not duplicated.
		for (int i=0; i<extraDataItems.size(); i++) {
			DataItem item = (DataItem)extraDataItems.get(i);
			extDs.addResultItem(item, Role.COLUMN);
		}

		return extDs;
	}

	/**
	 * Implementation method for getDataSelectionForMAMapNode.
	 * 
	 * @throws MetadataException
	 */
	private static DataSelection _getDataSelectionForMapNode(DataSelection selection,
			List filterItems,
			DataSourceTable joinTable,
			List dataItems,
			List extraDataItems) throws MetadataException {

		// joinTable - needed as we have to join filter items and extra items
		// keyColumns - for join keys, taken from the expressions of dataItems

		//get data item expressions to pass to _wrapSelectionForUsingExtraColumns
		List keyColumns = new ArrayList();
		// These expressions are later cast to QualifiedColumn when the keys are remapped, so every
		// data item's expression must be a qualified column.
		for (int i=0; i<dataItems.size(); i++) {
			DataItem item = (DataItem)dataItems.get(i);
			keyColumns.add(item.getExpression());
		}

		//get filter columns and add to extraDataItems
		ArrayList extraItems = new ArrayList(extraDataItems);

		for (int i=0; i<filterItems.size(); i++) {
			FilterItem item = (FilterItem)filterItems.get(i);
			// Filter columns are merged into a copy, so the caller's extraDataItems list is not
			// changed. Items already in the copy are skipped.
			Utils.addButNoDuplicates(extraItems, item.getDataItems(1));
		}

		//remove any columns (by checking ResultSetID) already in selection result items set
		for (Iterator it = extraItems.listIterator(); it.hasNext(); ) {
			DataItem extraItem = (DataItem)it.next();
			for (int i=0; i<selection.getResultItems().size(); i++) {
				DataItem item = (DataItem)selection.getResultItems().get(i);
				// Items whose result set ID already appears among the selection's results are not
				// joined in again.
				if (extraItem.getResultSetID().equals(item.getResultSetID()) ){
					it.remove();
					break;
				}
			}
		}

		// don't copy the selection but join to original, wrapped DS
		DataSelection extDs = _wrapSelectionForUsingExtraColumns(selection, 
				extraItems, 
				joinTable, keyColumns);

		//set roles on the selection items
		for (int i=0; i<extDs.getResultItems().size(); i++) {
			// At this point the results are only the key items. Hiding them leaves the extra data
			// items added below as the only visible columns.
			DataItem item = (DataItem)extDs.getResultItems().get(i);
			extDs.setResultItemRole(item, Role.HIDDEN);
		}
		
		/*
		 * Add the extra data items as result columns of the wrapped ds.
		 * Duplicates should not be generated.
		 */

		List newExtraDataItems = _getNearlyEquivalentResultItems(extDs, extraDataItems);
		// Only extraDataItems become visible results. Filter columns stay in the joined
		// sub-selection. This uses the caller's original list, not the filtered copy.
		for (int i=0; i<newExtraDataItems.size(); i++) {
			DataItem item = (DataItem)newExtraDataItems.get(i);
			extDs.addResultItem(item, Role.COLUMN);
		}

		return extDs;
	}
	
	/**
	 * Builds a new distinct selection over two relational query sources. The original selection is
	 * on the left. On the right is a distinct sub-selection of the key columns plus the extra
	 * items, taken from joinTable's information map. The two are joined with a left outer join on
	 * the keys. Only the key items become results here; callers add the extra items. Keys are
	 * matched by SAS name ignoring case, and keys without a match are dropped.
	 */
	private static DataSelection _wrapSelectionForUsingExtraColumns(
			DataSelection selection,
			List extraItems,
			DataSourceTable joinTable,
			List keyColumns
	) throws MetadataException {
		InformationMap cMap = _getInformationMap(joinTable);
		IntelligentQueryMetadataServiceInterface pService = 
			IntelligentQueryMetadataServiceFactory.newService();
		InformationMap psMap = pService.newInformationMap(selection.getSession());

		// first create a DS with key columns and extra items
		final DataSelection extraSelection = _getSubSelectionWithExtraItems(cMap,
				extraItems, keyColumns);
		// Distinct rows on the right keep identical sub-selection rows from repeating left rows in
		// the join.
		extraSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
		DataSourceRelationalQuery drqExtra =
			(DataSourceRelationalQuery) psMap.newDataSourceRelationalQuery(extraSelection);
		psMap.addDataSource(drqExtra);

		// New DS 
		DataSelection extDs = (DataSelection) DataSelectionFactory.newDataSelection(psMap);
		extDs.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);

		// remap keyColumns from joinTable to drqExtra
		List extraKeys = _getEquivalentKeyColumns(drqExtra, keyColumns);

		// Join drqExtra to the original selection
		//
		final DataSelection ldSelection = (DataSelection) selection;
		DataSourceRelationalQuery drqLeft =
			(DataSourceRelationalQuery) psMap.newDataSourceRelationalQuery(ldSelection);
		psMap.addDataSource(drqLeft);
		// The key results reference drqLeft's columns. Because the join is a left outer join,
		// every left row keeps its key values even when no sub-selection row matches.
		_addNewJoin(drqLeft, extraKeys, drqExtra);

		// Now remap the left keys to drqLeft
		List leftKeys = _getEquivalentKeyColumns(drqLeft, keyColumns);

		// And add key items to the extended selection
		_addResultItemsForKeyColumns(psMap, extDs, leftKeys);

		return extDs;
	}

	/**
	 * Each key column gets a data item in psMap, labelled with its SAS name, and a reference to it
	 * in ds as a COLUMN result.
	 */
	private static void _addResultItemsForKeyColumns(InformationMap psMap, DataSelection ds, List keyColumns) throws MetadataException {
		// And add key items to the extended selection
		for (int i=0; i<keyColumns.size(); i++) {
			Column keyCol = (Column)keyColumns.get(i);
			DataItem newKeyItem = psMap.newDataItem();
			newKeyItem.setExpression(keyCol);
			newKeyItem.setLabel(keyCol.getSasName());
			psMap.addBusinessItem(newKeyItem);
			
			//set the resultSetID so result items can be matched by column name
			String sasName = _getColumnName(newKeyItem);
			// The result set ID becomes the upper-cased SAS name so later lookups through
			// _getColumnName match it. When no name is found, the item keeps its default ID.
			if (sasName != null) {
				newKeyItem.setResultSetID(sasName);
			}

			DataItem extKeyItem = ds.newDataItemReference(newKeyItem);
			
			//set the resultSetID to the name of the item reference
			extKeyItem.setResultSetID(newKeyItem.getResultSetID());
			ds.addBusinessItem(extKeyItem);
			ds.addResultItem(extKeyItem, Role.COLUMN);
		}
	}

	private static DataSelection _getSubSelectionWithExtraItems(InformationMap psMap,
			List extraItems,
			List keyColumns) throws MetadataException {
		DataSelection extDs;

		extDs = DataSelectionFactory.newDataSelection(psMap);

		// Key columns are added first, so they are the sub-selection's leading result columns.
		_addResultItemsForKeyColumns(psMap, extDs, keyColumns);

		/*
		 * Add the extra items as detail result columns of extDs.
		 * Duplicates should not be generated.
		 */
		List sortDataItems = new ArrayList();
		int sortItemsCount = extraItems.size();

		for (int i=0; i<sortItemsCount; i++) {
			DataItem sortItem = (DataItem)extraItems.get(i);
			// Items already in this model are used directly. Others are remapped to the column
			// with the same SAS name in the table with the same ID; if none exists, an exception
			// is thrown.
			DataItem newSortItem = getEquivalentDataItem(extDs, sortItem);
			sortDataItems.add(newSortItem);
		}

		for (int i=0; i<sortDataItems.size(); i++) {
			DataItem newSortItem = (DataItem)sortDataItems.get(i);
			DataItem existingItem = _getEquivalentResultItem(extDs, newSortItem);

			// Items whose column name already appears among the results are skipped, so no
			// duplicates are added.
			if (existingItem == null) {
			    DataItem newItem = extDs.newDataItemReference(newSortItem);
			    
			    extDs.addBusinessItem(newItem);

			    //set the resulSetID to the name of db column
			    String sasName = _getColumnName(newSortItem);
			    if (sasName != null) {
			    	newItem.setResultSetID(sasName);
			    }

			    newItem.setUsage(DataItemActionType.USAGE_DETAIL);
			    extDs.addResultItem(newItem, Role.COLUMN);    
			}
		}
		return extDs;
	}


	/**
	 * hidden items will be generated as new dataItems, returned in the same order
	 * as extraItems for subsequent application to a hidden, sort role
	 */
	private static List _getNearlyEquivalentSortItems(DataSelection newSelection, List extraItems) throws MetadataException {
		ArrayList sortItems = new ArrayList();

		for (int i = 0;i < extraItems.size();i++) {
		    DataItem curSortItem = (DataItem)extraItems.get(i);
		    DataItem newSortItem = getNearlyEquivalentDataItem(newSelection, curSortItem);
		    DataItem existingItem = _getEquivalentResultItem(newSelection, newSortItem);

		    if (existingItem == null) {
	    		// Sort helper items are added as HIDDEN results with no format. They order the
	    		// rows without being shown.
	    		existingItem = newSelection.newDataItemReference(newSortItem);

				//set the resulSetID to the name of db column
				String sasName = _getColumnName(newSortItem);
				if (sasName != null) {
					existingItem.setResultSetID(sasName);
				}

				newSelection.addBusinessItem(existingItem);
				existingItem.setFormat(null);
				newSelection.addResultItem(existingItem, Role.HIDDEN);
			}

			// The sort direction is copied even onto an existing result item, which changes that
			// item.
			existingItem.setSortDirection(curSortItem.getSortDirection());
			// The list keeps the order of extraItems even when items are reused.
			sortItems.add(existingItem);
		}

		return sortItems;
	}

	private static List _getNearlyEquivalentResultItems(DataSelection newSelection, List extraItems) throws MetadataException {
		ArrayList extraDataItems = new ArrayList();

		for (int i = 0;i < extraItems.size();i++) {
			DataItem curItem = (DataItem)extraItems.get(i);
			DataItem newDataItem = getNearlyEquivalentDataItem(newSelection, curItem);
			DataItem existingItem = _getEquivalentResultItem(newSelection, newDataItem);

			if (existingItem == null) {
			    existingItem = newSelection.newDataItemReference(newDataItem);
			    
			    //set the resulSetID to the name of db column
			    String sasName = _getColumnName(newDataItem);
			    if (sasName != null) {
					existingItem.setResultSetID(sasName);
				}

			    // A new reference is only a business item here; callers decide its result role.
			    newSelection.addBusinessItem(existingItem);
			}

			extraDataItems.add(existingItem);
		}

		return extraDataItems;
	}

	/**
	 * Returns the corresponding equivalent DataItem object in the same
	 * business model as the data selection. 
	 * 
	 * @throws MetadataException
	 */
	public static DataItem getEquivalentDataItem(DataSelection selection, DataItem curItem) throws MetadataException {
		DataItem equivItem = null;
		if (_isItemInBusinessModelChain(selection, curItem)) {
			equivItem = curItem;
		} else {
			equivItem = _getEquivalentResultItem(selection, curItem);
			if (equivItem == null) {
				equivItem = selection.newDataItem();
				ExpressionInterface expr = 
					_getEquivalentExpression(selection, curItem.getExpression());
				equivItem.setExpression(expr);
				equivItem.setLabel(curItem.getLabel());
				selection.addBusinessItem(equivItem);
			}
		}

		return equivItem;
	}
	/**
	 * Returns the corresponding nearly equivalent DataItem object in the same
	 * business model as the data selection. 
	 * 
	 * @throws MetadataException
	 */
	public static DataItem getNearlyEquivalentDataItem(DataSelection selection, DataItem curItem) throws MetadataException {
		DataItem equivItem = null;
		if (_isItemInBusinessModelChain(selection, curItem)) {
			equivItem = curItem;
		} else {
			equivItem = _getEquivalentResultItem(selection, curItem);
			if (equivItem == null) {
				equivItem = selection.newDataItem();
				ExpressionInterface expr = 
					_getNearlyEquivalentExpression(selection, curItem.getExpression());
				equivItem.setExpression(expr);
				equivItem.setLabel(curItem.getLabel());
				selection.addBusinessItem(equivItem);
			}
		}

		return equivItem;
	}


	/**
	 * Returns the corresponding equivalent Expression object that is valid to 
	 * add to the data selection. Columns are matched by SAS name in the data
	 * source table with the same ID.
	 * 
	 * @throws MetadataException
	 */
	private static ExpressionInterface _getEquivalentExpression(DataSelection selection, ExpressionInterface ei) 
	throws MetadataException, InvalidIDException {
		QualifiedColumn rc = null;

		// Comparisons are rebuilt with both operands remapped, keeping the operator, negation and
		// formatting overrides. Constants are returned unchanged.
		if (ei instanceof DataItem) {
			return getEquivalentDataItem(selection, (DataItem)ei);
		}else if (ei instanceof ConstantExpression) {
			//presume already good
			return ei;
		}else if (ei instanceof SimpleConditionalExpression_Comparison) {
			SimpleConditionalExpression_Comparison conditiona = (SimpleConditionalExpression_Comparison)ei;
			SimpleConditionalExpression_Comparison newCond = new SimpleConditionalExpression_Comparison();
			newCond.setComparisonOperator(conditiona.getComparisonOperator());
			newCond.setFormattingForcedOverridden(conditiona.isFormattingForcedOverridden());
			newCond.setFormattingForcedOverrideValue(conditiona.getFormattingForcedOverrideValue());
			newCond.setIsNegated(conditiona.isNegated());
			ExpressionInterface ex = _getEquivalentExpression(selection, conditiona.getLeftExpression());
			newCond.setLeftExpression(ex);
			ex = _getEquivalentExpression(selection, conditiona.getRightExpression());
			newCond.setRightExpression(ex);

			return newCond;
		}else if (ei instanceof QualifiedColumn) {
			rc = (QualifiedColumn)ei;
		} else if (ei instanceof ResourceAwareStringExpression) {
			ResourceAwareStringExpression expr = (ResourceAwareStringExpression)ei;
			List resources = expr.getResources(QualifiedColumn.class, 65535);
			
			// A string expression is accepted only if it names exactly one qualified column and is
			// not a calculated item.
			if (resources != null && !resources.isEmpty() && 
					resources.size() == 1 && (resources.get(0) instanceof QualifiedColumn) &&
					expr.isCalculatedItem() == false) {
				rc = (QualifiedColumn)resources.get(0);
			} else {
				throw new MetadataException("Only sorting on simple data item supported.");
			}
		} else {
			throw new MetadataException("Only sorting on simple data item supported. " + ei.getClass().getName());
		}

		Iterator it = selection.getBusinessModel().getObjects(true, DataSourceTable.class).iterator();
		DataSourceTable ds = null;
		QualifiedColumn equivCol = null;

		while (it.hasNext() && equivCol == null) {
			ds = (DataSourceTable)it.next();
			
			// Only the table with the same ID as the column's own source is searched.
			if (ds.getID().equals(rc.getDataSource().getID())) {
				List colList = ds.getColumns();
				Iterator it2 = colList.iterator();
				while (it2.hasNext()) {
					QualifiedColumn col = (QualifiedColumn)it2.next();
					// SAS names are compared ignoring case.
					if (col.getSasName().equalsIgnoreCase(rc.getSasName())) {
						equivCol = col;
						break;
					}
				}

				continue;
			}
		}

		if (equivCol == null) {
			throw new MetadataException("Can't find equivalent expression for " + rc);
		}

		return equivCol;
	}



	/**
	 * Returns the corresponding nearly equivalent Expression object that is valid to 
	 * add to the data selection. Columns are matched by SAS name in any data
	 * source table of the selection's business model.
	 * 
	 * @throws MetadataException
	 */
	private static ExpressionInterface _getNearlyEquivalentExpression(DataSelection selection, ExpressionInterface ei) 
		throws MetadataException, InvalidIDException {
		QualifiedColumn rc = null;
		
		// A data item operand is unwrapped to its expression, whereas _getEquivalentExpression
		// keeps it as a data item.
		if (ei instanceof DataItem) {
			return _getNearlyEquivalentExpression(selection, ((DataItem)ei).getExpression());
		}else if (ei instanceof ConstantExpression) {
			//presume already good
			return ei;
		}else if (ei instanceof SimpleConditionalExpression_Comparison) {
			SimpleConditionalExpression_Comparison conditiona = (SimpleConditionalExpression_Comparison)ei;
			SimpleConditionalExpression_Comparison newCond = new SimpleConditionalExpression_Comparison();
			newCond.setComparisonOperator(conditiona.getComparisonOperator());
			newCond.setFormattingForcedOverridden(conditiona.isFormattingForcedOverridden());
			newCond.setFormattingForcedOverrideValue(conditiona.getFormattingForcedOverrideValue());
			newCond.setIsNegated(conditiona.isNegated());
			ExpressionInterface ex = _getNearlyEquivalentExpression(selection, conditiona.getLeftExpression());
			newCond.setLeftExpression(ex);
			ex = _getNearlyEquivalentExpression(selection, conditiona.getRightExpression());
			newCond.setRightExpression(ex);

			return newCond;
		}else if (ei instanceof QualifiedColumn) {
			rc = (QualifiedColumn)ei;
		} else if (ei instanceof ResourceAwareStringExpression) {
			ResourceAwareStringExpression expr = (ResourceAwareStringExpression)ei;
			List resources = expr.getResources(QualifiedColumn.class, 65535);
			
			if (resources != null && !resources.isEmpty() && 
					resources.size() == 1 && (resources.get(0) instanceof QualifiedColumn) &&
					expr.isCalculatedItem() == false) {
				rc = (QualifiedColumn)resources.get(0);
			} else {
				throw new MetadataException("Only sorting on simple data item supported.");
			}
		} else {
			throw new MetadataException("Only sorting on simple data item supported. " + ei.getClass().getName());
		}

		Iterator it = selection.getBusinessModel().getObjects(true, DataSourceTable.class).iterator();
		DataSourceTable ds = null;
		QualifiedColumn equivCol = null;

		while (it.hasNext() && equivCol == null) {
			ds = (DataSourceTable)it.next();
			
			List colList = ds.getColumns();
			Iterator it2 = colList.iterator();
			while (it2.hasNext()) {
				QualifiedColumn col = (QualifiedColumn)it2.next();
				if (col.getSasName().equalsIgnoreCase(rc.getSasName())) {
					equivCol = col;
					break;
				}
			}
		}
	
		if (equivCol == null) {
			throw new MetadataException("Can't find equivalent expression for " + rc);
		}
		
		return equivCol;
	}



	/**
	 * Filters already in the chain are returned as they are. Compound filters are rebuilt
	 * recursively with their properties. Any other filter gets a clone of its expression with both
	 * operands remapped by nearly-equivalent matching across any table. Only compound conditional
	 * and simple comparison expressions are supported.
	 */
	public static FilterItem getEquivalentFilterItem(DataSelection selection, FilterItem curItem) throws MetadataException {
		FilterItem equivItem = null;
		if (_isItemInBusinessModelChain(selection, curItem)) {
			equivItem = curItem;
		} else {
			if (curItem instanceof CompoundFilter) {
				CompoundFilter cf = (CompoundFilter)curItem;
				CompoundFilter nf = selection.newCompoundFilter();
				// The new compound is added to the selection before its children are rebuilt.
				selection.addBusinessItem(nf);
				nf.setIsNegated(cf.isNegated());
				nf.setDescription(cf.getDescription());
				nf.setExtendedAttributes(cf.getExtendedAttributes());
				nf.setIsHidden(cf.isHidden());
				nf.setLabel(cf.getLabel());
				nf.setLeftFilter(getEquivalentFilterItem(selection, cf.getLeftFilter()));
				nf.setRightFilter(getEquivalentFilterItem(selection, cf.getRightFilter()));
				nf.setRelationType(cf.getRelationType());
				equivItem = nf;
			} else {
				equivItem = selection.newFilterItem();

				// Clone the expression and remap its operands to the selection
				
				ConditionalExpression nExpr  = null;
				ExpressionInterface expr = curItem.getExpression();
				if (expr instanceof CompoundConditionalExpression) {
					CompoundConditionalExpression cCndEx = (CompoundConditionalExpression)expr;
					CompoundConditionalExpression nCndEx =  null;
					try {
						nCndEx = (CompoundConditionalExpression) cCndEx.clone();
					}
					catch (CloneNotSupportedException cnse) {
						throw new MetadataException(cnse, "Unable to clone compound expression.");
					}
					
					ExpressionInterface expr1 = cCndEx.getLeftExpression();
					ExpressionInterface expr2 = cCndEx.getRightExpression();
					expr1 = _getNearlyEquivalentExpression(selection, expr1);
					expr2 = _getNearlyEquivalentExpression(selection, expr2);
					nCndEx.setLeftExpression(expr1);
					nCndEx.setRightExpression(expr2);
					nExpr = nCndEx;
				} else if (expr instanceof SimpleConditionalExpression_Comparison)  {
					SimpleConditionalExpression_Comparison sCndEx = (SimpleConditionalExpression_Comparison)expr;
					SimpleConditionalExpression_Comparison nCndEx =  null;
					try {
						nCndEx = (SimpleConditionalExpression_Comparison) sCndEx.clone();
					}
					catch (CloneNotSupportedException cnse) {
						throw new MetadataException(cnse, "Unable to clone simple expression.");
					}
					ExpressionInterface expr1 = sCndEx.getLeftExpression();
					ExpressionInterface expr2 = sCndEx.getRightExpression();
					expr1 = _getNearlyEquivalentExpression(selection, expr1);
					expr2 = _getNearlyEquivalentExpression(selection, expr2);
					nCndEx.setLeftExpression(expr1);
					nCndEx.setRightExpression(expr2);
					nExpr = nCndEx;
				}else {
					throw new MetadataException("Unsupported type of filter expression. " + expr.getClass().getName());
				}

				equivItem.setExpression(nExpr);
				equivItem.setLabel(curItem.getLabel());
				selection.addBusinessItem(equivItem);
			}
		}

		return equivItem;
	}
	
	
	/*---------------------------------------------------------------
	 * Util methods
	 *--------------------------------------------------------------*/

	/**
	 * This utility method finds the columns of the given data source table
	 * that have the same SAS names as the given list of columns.
	 *
	 * @return <Column>  
	 * @throws MetadataException
	 */
	private static List _getEquivalentKeyColumns(DataSourceTable dst, List curColumns) throws MetadataException {
		// The result follows the order of curColumns, and every element must be a QualifiedColumn.
		// Keys without a matching column are skipped, so the result can be shorter and positions
		// can shift.
		List drqKeyCols = new ArrayList();
		List existingCols = dst.getColumns();

		for (int i=0; i<curColumns.size(); i++) {
			QualifiedColumn curKeyCol = (QualifiedColumn)curColumns.get(i);
			Iterator colit = existingCols.iterator();

			while (colit.hasNext()) {
				Column drqCol = (Column)colit.next();

				if (drqCol.getSasName().equalsIgnoreCase(curKeyCol.getSasName())) {
					drqKeyCols.add(drqCol);
					break;
				}
			}
		}
		return drqKeyCols;
	}

	private static DataItem _getEquivalentResultItem(DataSelection selection, DataItem curItem) throws MetadataException {
		DataItem equivItem = null;
		
		List resultItems = selection.getResultItems();

		Iterator it2 = resultItems.iterator();

		// match result items by ResultSetID against the item's column name
		while (it2.hasNext()) {
			DataItem de = (DataItem)it2.next();

			// This is an exact, case-sensitive comparison against the upper-cased column name. A
			// calculated item yields null and so matches nothing.
			if (de.getResultSetID().equals(_getColumnName(curItem))) {
				equivItem = de;
				break;
			}
		}

		return equivItem;
	}

	private static void _addNewJoin(DataSourceRelationalQuery drq, List drqCols, DataSourceTable existingDST) throws MetadataException {
		InformationMap psMap = _getInformationMap(drq.getBusinessModel());

		Join join = psMap.newJoin();
		join.setLabel("Join (Left)");
		join.setDescription("A left outer join between the holding/temp table and table for the sort var.");
		join.setRelationshipType(JoinRelationshipType.ALLOWED);
		join.setLeftDataSource(drq);
		join.setRightDataSource(existingDST);
		join.setType(JoinType.LEFT);
		
		JoinTypeList jtl = new JoinTypeList();
		jtl.add(JoinType.LEFT);
		join.setAllowedTypes(jtl);

		CompoundConditionalExpression cceCur = new CompoundConditionalExpression();
		// joinCondition has a single or a chain of left=right conjoined expressions
		cceCur.setRelationType(ConditionalRelationType.AND);
		CompoundConditionalExpression ccePrev = null;
	
		join.setJoinCondition(cceCur);
		Iterator keit = drqCols.iterator();

		// Each key column is paired with the column of drq that has the same SAS name, ignoring
		// case. Keys with no such column are skipped. Each pair becomes "drq column = key column".
		// Example: keys A, B, C build AND(A, AND(B, AND(C, _))), and the step after the loop turns
		// this into AND(A, AND(B, C)).
		while (keit.hasNext()) {
			QualifiedColumn keyCol = (QualifiedColumn)keit.next();
			List dstMatch = _getEquivalentKeyColumns(drq, Collections.singletonList(keyCol));
			if (dstMatch.isEmpty()) {
				continue;
			}
			QualifiedColumn dst = (QualifiedColumn)dstMatch.get(0);

			SimpleConditionalExpression_Comparison sce = new SimpleConditionalExpression_Comparison();
			sce.setLeftExpression(dst);
			sce.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
			sce.setRightExpression(keyCol);

			if (cceCur.getLeftExpression() == null) {
				cceCur.setLeftExpression(sce);
			} else {
				CompoundConditionalExpression cceNext = new CompoundConditionalExpression();
				cceNext.setRelationType(ConditionalRelationType.AND);
				cceNext.setLeftExpression(sce);
				cceCur.setRightExpression(cceNext);
				ccePrev = cceCur;
				cceCur = cceNext;
			}
		}
		
		// the last compound only has a left side; replace it by its comparison
		if (ccePrev == null) {
			// With one key the join condition is the bare comparison. With no keys it ends up
			// null.
			join.setJoinCondition((ConditionalExpression)cceCur.getLeftExpression());
		} else {
			ccePrev.setRightExpression(cceCur.getLeftExpression());
		}

		psMap.addBusinessRule(join);
	}

	/**
	 * Returns the upper-cased SAS name of the first qualified column the data item
	 * uses, or null for calculated items.
	 */
	private static String _getColumnName(DataItem dataItem) throws MetadataException {
		String name = null;
		// Only the first qualified column of the item is used.
		List resources = dataItem.getResources(QualifiedColumn.class, 65535);
		if (!dataItem.isCalculatedItem() && resources != null) {
			Column qc = (Column)resources.get(0);
			if (qc != null && qc.getSasName() != null) {
				name = qc.getSasName().toUpperCase();
			}
		}
		return name;
	}


	
	private static InformationMap _getInformationMap(BusinessModelObject bmo) {
		return _getInformationMap(bmo.getBusinessModel());
	}

	/**
	 * Returns bm itself or its nearest InformationMap ancestor. Returns null when the chain holds
	 * none.
	 */
	private static InformationMap _getInformationMap(BusinessModel bm) {
		InformationMap map = null;

		if (bm instanceof InformationMap) {
			map = (InformationMap)bm;
		} else {
			BusinessModel cur = bm.getParentBusinessModel();
			while (cur != null) {
				if (cur instanceof InformationMap) {
					map = (InformationMap)cur;
					cur = null;
				} else {
					cur = cur.getParentBusinessModel();
				}
			}
		}
		return map;
	}

	/**
	 * Returns true if the business model of the object is the data selection's
	 * business model or one of its parents. 
	 */
	private static boolean _isItemInBusinessModelChain(DataSelection ds, BusinessModelObject bmo) {
		boolean isInChain = false;
		BusinessModel bm1 = bmo.getBusinessModel();
		BusinessModel bm2 = ds.getBusinessModel();
		
		while (bm2 != null) {
			// This is an identity comparison. An item from a child model of the selection's model
			// is not in the chain.
			if (bm2 == bm1) {
				isInChain = true;
				break;
			}

			bm2 = bm2.getParentBusinessModel();
		}
		return isInChain;
	}
	
	/**
	 * Creates a column object for a data item to map variable information to a 
	 * column.
	 * 
	 * @throws MetadataException
	 */
	public static Column createColumn (DataItem item, Table resultSetHandle) throws MetadataException {
		// The defaults are numeric: SAS type "N", FLOAT, length 8. Only expression type 3 switches
		// to character settings. The other listed types change just the DBMS type, and unlisted
		// types keep the defaults.
		int dbmsType = Types.FLOAT;
		String sasType = "N";
		int dbmsLength = 8;
		int sasLength = 8;

		if (item.getExpressionType() == 3) {
			dbmsType = Types.VARCHAR;
			sasType = "C";
			List v = item.getResources(QualifiedColumn.class, 65535);
			// With no qualified column, the character column keeps length 8. Otherwise both
			// lengths take the first column's DBMS length; a column of length 40 gives DBMS and
			// SAS length 40.
			if (v.size() > 0) {
				dbmsLength = ((QualifiedColumn)v.get(0)).getDbmsLength();
				sasLength = dbmsLength;
			}
		} else if (item.getExpressionType() == 4) {
			dbmsType = Types.DATE;
			sasType = "N";
		} else if (item.getExpressionType() == 2) {
			dbmsType = Types.FLOAT;
			sasType = "N";
		} else if (item.getExpressionType() == 1) {
			dbmsType = Types.BINARY;
			sasType = "N";
		} else if (item.getExpressionType() == 9) {
			dbmsType = Types.BOOLEAN;
			sasType = "N";
		} else if (item.getExpressionType() == 5) {
			dbmsType = Types.TIME;
			sasType = "N";
		} else if (item.getExpressionType() == 6) {
			dbmsType = Types.TIMESTAMP;
			sasType = "N";
		}

		// The column's SAS name is the item's result set ID, which
		// getDataSelectionForPhysicalTable later copies back as the new items' IDs.
		InMemoryColumn column = InMemoryFactory.getInstance().newColumn();

		column.setOwningTable(resultSetHandle);
		column.setLabel(item.getLabel());
		column.setDescription(item.getDescription());

		// set DBMS information if there is any...
		column.setDbmsName(null);	// clear out the DBMS name.
		column.setDbmsType(dbmsType);
		column.setDbmsLength(dbmsLength);

		// Set the SAS information unconditionally...
		column.setSasName(item.getResultSetID());
		column.setSasType(sasType);
		column.setSasLength(sasLength);
        
		// With forced formatting the column gets no SAS format.
		if (item.isFormattingForced()) {
			column.setSasFormat(null);
		} else {
			column.setSasFormat(item.getFormat());
		}

		return column;
	}

	/**
	 * If the SetOperationDataSelection contains child SetOperationDataSelections, then we need to optimize
	 * those child SetOperationDataSelections first, and then the parent SetOperationDataSelection (this one).
	 *
	 * @param outerDS - A set operation data selection whose data selections may also be
	 *                    set operation data selections.
	 * @return DataSelection - the combined child if only one remains, otherwise outerDS
	 * @throws MetadataException
	 */
	public static DataSelection optimizeSetOperation(SetOperationDataSelection outerDS) throws MetadataException {
		SetOperationDataSelection optimizedDS = outerDS;
		List childDSs = outerDS.getDataSelections();
		Iterator it = childDSs.iterator();
		
		while (it.hasNext()) {
			DataSelection originalDSChild = (DataSelection)it.next();
			DataSelection optimizedDSChild = originalDSChild;
			// Children are reduced first. A nested set operation that collapses to a plain
			// selection can then be combined at this level, since _canCombine rejects children
			// that are still set operations.
			if (originalDSChild instanceof SetOperationDataSelection) {
				optimizedDSChild = optimizeSetOperation((SetOperationDataSelection)originalDSChild);
			}
			// replace the original dS if they are not the same object
			if (optimizedDSChild != originalDSChild) {
				// put the optimized dS in the same position in the list
				int origIndex = childDSs.indexOf(originalDSChild);
				childDSs.set(origIndex, (DataSelection)optimizedDSChild);
			}
		}
		
		// The result may be a single remaining child rather than outerDS, so callers must use the
		// returned value.
		return _combineChildren(outerDS);
	}

	/**
	 * Wraps child as a relational query source in a new information map and exposes its columns. A
	 * column becomes a result once for each child result item whose ID equals its SAS name
	 * ignoring case, with that item's role. Columns with no match get a data item but no result.
	 */
	public static DataSelection createDataSourceRelationalQuery(DataSelection child) throws MetadataException {
		DataSelection optimizedDS = null;
		IntelligentQueryMetadataServiceInterface pService = child.getMetadataService();

		InformationMap psMap = pService.newInformationMap(child.getSession());
		DataSourceRelationalQuery drqExtra =
			(DataSourceRelationalQuery) psMap.newDataSourceRelationalQuery(child);
		psMap.addDataSource(drqExtra);

		// New DS 
		optimizedDS = (DataSelection) DataSelectionFactory.newDataSelection(psMap);

		List childColumns = drqExtra.getColumns();
		Iterator it = childColumns.iterator();
		while (it.hasNext()) {
			Column childColumn = (Column)it.next();
			DataItem newChildDataItem = psMap.newDataItem();
			newChildDataItem.setExpression(childColumn);
			String label = childColumn.getSasName();
			newChildDataItem.setLabel(label);
			psMap.addBusinessItem(newChildDataItem);
			
			// Add result items to the new selection referencing
			// the columns of the new query data source.
			List childResultItems = child.getResultItems();
			Iterator it2 = childResultItems.iterator();
			while (it2.hasNext()) {
				DataItem childResultItem = (DataItem)it2.next();
				// does the names match?
				if (childResultItem.getResultSetID().equalsIgnoreCase(label)) {
					//add reference to result
					DataItem newResultItemRef = optimizedDS.newDataItemReference(newChildDataItem);
					optimizedDS.addBusinessItem(newResultItemRef);
					optimizedDS.addResultItem(newResultItemRef, child.getResultItemRole(childResultItem));
				}
			}
		}

		return optimizedDS;
	}
	
	/**
	 * Combine the children of the set operation data selection by 
	 * aggregating children with filters that are compatible for
	 * combining into a single relational data source query.
	 * 
	 * Child DSs are combined when they have the same result items
	 * and only differ by their filters (UNION and INTERSECT).
	 * 
	 * @throws MetadataException
	 */
	private static DataSelection _combineChildren(SetOperationDataSelection outerDS) throws MetadataException {
		DataSelection optimizedDS = outerDS;
		
		List childDSs = outerDS.getDataSelections();

		for (int i = 0; i < childDSs.size(); i++) {
			DataSelection ds1 = (DataSelection)childDSs.get(i);
			// j runs downward. Removing ds1 and ds2 and inserting the merged selection at i leaves
			// positions i+1 to j-1 unchanged, so the next, lower j still names a sibling not yet
			// tried. Example: [A,B,C,D] with A and D combinable becomes [AD,B,C], and j=2 still
			// points at C.
			for (int j = childDSs.size() - 1; j > i; j--) {
				DataSelection ds2 = (DataSelection)childDSs.get(j);
				
				// can we combine the two data selections to a larger one?
				if (_canCombine(ds1, ds2, outerDS)) {
					// For UNION a row from either child qualifies, so the filters are OR'd. For
					// INTERSECT a row must satisfy both, so they are AND'd.
					ConditionalRelationType type = ConditionalRelationType.OR;
					if (outerDS.getSetOperation() == SetOperationType.INTERSECT) {
						type = ConditionalRelationType.AND;
					}

					DataSelection ds3 = _combineFilters( 
							type,
							ds1,
							ds2);
					childDSs.remove(ds1);
					childDSs.remove(ds2);
					childDSs.add(i, ds3);
					// The merged selection takes ds1's place, so later siblings in this pass can
					// fold into it too.
					ds1 = ds3;				
				}
			}
		}
	
		// If every child merged into one, that selection is returned instead of the set operation.
		// Otherwise the outer selection keeps the reduced list.
		if (childDSs.size() == 1) {
			optimizedDS = (DataSelection) childDSs.get(0);
		}
		else {
			outerDS.setDataSelections(childDSs);
		}
		
		return optimizedDS;
	}
	
	private static boolean _canCombine(DataSelection ds1,
			DataSelection ds2,
			SetOperationDataSelection outerDS) throws MetadataException {
		// Every check below runs, and any one of them can clear the flag. The result is true only
		// if all pass: no nested set operations, filtering supported on both, UNION or INTERSECT,
		// results matching by position, one identical data source, consistent aggregate usage and
		// where filters, and the same distinct, unformatted and parent model settings.
		boolean isEquivalent = true;
		
		// Nested set operation data selections cannot be combined
		if (ds1 instanceof SetOperationDataSelection ||
				ds2 instanceof SetOperationDataSelection) {
			isEquivalent = false;
		}
		
		// do both support filtering?
		if (!ds1.isActionSupported(BusinessQueryActionType.FILTER_ITEM) || 
				!ds2.isActionSupported(BusinessQueryActionType.FILTER_ITEM)) {
			isEquivalent = false;
		}
		
		// only UNION and INTERSECT can be combined
		if (outerDS.getSetOperation() == SetOperationType.UNION ||
				outerDS.getSetOperation() == SetOperationType.INTERSECT) {
			// supported
		} else {
			isEquivalent = false;
		}
		
		// does ds1's select list match the result items of ds2?
		if (!_areResultItemsComparable(ds1, ds2)) {
			isEquivalent = false;
		}
		
		// are they from same data source?
		List ds1DataSources = _extractUniqueDataSources(ds1);
		List ds2DataSources = _extractUniqueDataSources(ds2);
		
		if ((outerDS.getSetOperation() == SetOperationType.UNION ||
				outerDS.getSetOperation() == SetOperationType.INTERSECT) && 
				(ds1DataSources.size() > 1 || ds2DataSources.size() > 1)) {
			//data selections with more than one data source cannot be combined.
			isEquivalent = false;
		}
		
		//aggregate usage must match
		if ((_isAggregateUsed(ds1) && !_isAggregateUsed(ds2)) ||
				(!_isAggregateUsed(ds1) && _isAggregateUsed(ds2))) {
			isEquivalent = false;
		}
		
		//with aggregates the where filters must match
		if ((_isAggregateUsed(ds1) || _isAggregateUsed(ds2)) &&
	 			!(_areWhereFiltersCombarable(ds1, ds2))) {
			isEquivalent = false;
		}
		
		
		if (!_areDataSourcesComparable(ds1, ds2)) {
			isEquivalent = false;
		}

		// UNION removes duplicate rows. A merged single query gives the same rows only if both
		// children already return distinct values.
		if (outerDS.getSetOperation() == SetOperationType.UNION &&
				(!ds1.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)  ||
				 !ds2.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES))) {
			isEquivalent = false;
		}
		
		if (ds1.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES) != 
				ds2.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)) {
			isEquivalent = false;
		}

		if (ds1.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA) != 
				ds2.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA)) {
			isEquivalent = false;
		}
		
		// This is an identity comparison: both children must hang off the same parent business
		// model object.
		if (ds1.getParentBusinessModel() != ds2.getParentBusinessModel()) {
			isEquivalent = false;
		}

		return isEquivalent;
	}


	private static boolean _isAggregateUsed(DataSelection ds) {
		boolean foundAggregate = false;
		
		// Looks at every data item of the selection, not just the results.
		List dataItems = ds.getObjects(false, DataItem.class);
		for (int i = 0; i < dataItems.size(); i++) {
			DataItem item = (DataItem)dataItems.get(i);
			if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
				foundAggregate = true;
				break;
			}
		}
		
		return foundAggregate;
	}
	
	private static boolean _isAggregateUsed(FilterItem item) {
		boolean foundAggregate = false;
		
		List dataItems = item.getResources(DataItem.class, 1);
		for (int j = 0; j < dataItems.size(); j++) {
			DataItem dataItem = (DataItem)dataItems.get(j);
			if (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
				foundAggregate = true;
				break;
			}
		}
		
	    return foundAggregate;
	}

	
	private static boolean _areDataSourcesComparable(DataSelection ds1, DataSelection ds2) throws MetadataException {
		boolean isEquivalent = true;
		
		List ds1Sources = _extractUniqueDataSources(ds1);
		List ds2Sources = _extractUniqueDataSources(ds2);
		
		// Each source of ds2 must be found in ds1, where it is crossed off. Any source left over
		// in ds1 also fails the match. Lookup goes through contains, that is, equals.
		for (int i = 0; i < ds2Sources.size(); i++) {
			DataSource source = (DataSource)ds2Sources.get(i);
			if (ds1Sources.contains(source)) {
				ds1Sources.remove(source);
			}
			else {
				isEquivalent = false;
				break;
			}
		}
		
		if (!ds1Sources.isEmpty()) {
			isEquivalent = false;
		}
		
		return isEquivalent;
	}
	
	// Collect the data source tables referenced by the result items and filters
	private static List _extractUniqueDataSources(DataSelection ds1) throws MetadataException {
		List resourceAwareObjects = new ArrayList();
		List<DataSourceTable> dataSources = new ArrayList<DataSourceTable>();
		
		List effectiveResults1 = ds1.getEffectiveResultItems();
		for (int i = 0; i < effectiveResults1.size(); i++) {
			DataItem item = (DataItem)effectiveResults1.get(i);
			resourceAwareObjects.addAll(item.getResources(QualifiedColumn.class, 65535));
		}
		
		List effectiveFilters1 = ds1.getEffectiveFilters();
		if (effectiveFilters1 != null) {
			for (int i = 0; i < effectiveFilters1.size(); i++) {
				FilterItem item = (FilterItem)effectiveFilters1.get(i);
				// Null entries in the effective filter list are skipped.
				if (item != null) {
					resourceAwareObjects.addAll(
							item.getExpression().getResources(QualifiedColumn.class, 65535));
				}
			}
		}
		
		ListIterator itr = resourceAwareObjects.listIterator();
		while (itr.hasNext()) {
			Column column = (Column)itr.next();
			Table source = column.getOwningTable();
			// Only columns owned by a DataSourceTable count. Each table is listed once, in
			// first-seen order.
			if (source instanceof DataSourceTable) {
				if (!dataSources.contains(source)) {
					dataSources.add((DataSourceTable)source);
				}
			}
		}
		
		return dataSources;
	}	
	
	private static boolean _areResultItemsComparable(DataSelection ds1, DataSelection ds2) throws MetadataException {
		boolean isEquivalent = true;

		List ds1Results = ds1.getResultItems();
		List ds2Results = ds2.getResultItems();
		
		// Are the result items comparable?
		Iterator it1 = ds1Results.iterator();
		Iterator it2 = ds2Results.iterator();
		// Items are compared pairwise by position, so the same columns in a different order are
		// not comparable. Expressions are compared by their readable text because the two items
		// belong to different selections.
		while (it1.hasNext() && it2.hasNext()) {
			DataItem item1 = (DataItem)it1.next();
			DataItem item2 = (DataItem)it2.next();
			
			String expr1 = StringExpressionUtil.getInstance().getReadableText(item1.getExpression());
			String expr2 = StringExpressionUtil.getInstance().getReadableText(item2.getExpression());
			
			if (item1.getExpressionType() != item2.getExpressionType() ||
					 item1.getUsage() != item2.getUsage() ||
					 item1.getAggregationType() != item2.getAggregationType() ||
					 item1.getExtendedType() != item2.getExtendedType() ||
					 !ObjectUtilities.same(expr1, expr2) ||
					 !ObjectUtilities.same(item1.getLabel(), item2.getLabel()) ||
					 !ObjectUtilities.same(item1.getResultSetID(), item2.getResultSetID()) ||
					 !ObjectUtilities.same(item1.getFormat(), item2.getFormat())){
				isEquivalent = false;
				break;
			}
		}
		
	    // If the lists differ in length, one iterator is left unfinished, and that fails the
	    // comparison.
	    if (it1.hasNext() != it2.hasNext()) {
	        isEquivalent = false;
	    }
	    
	    return isEquivalent;
	}
	
	/**
	 * If all where filters of both data selections are the same (except
	 * having filter), then the two data selections can be 
	 * combined.
	 */
	private static boolean _areWhereFiltersCombarable(DataSelection ds1, DataSelection ds2) throws MetadataException {
		boolean isEquivalent = true;

		List ds1Filters = ds1.getFilters();
		List ds2Filters = ds2.getFilters();

		// Remove conditions which use aggregate functions (to get rid of HAVINGs)
		for (int i = ds1Filters.size() - 1; i >= 0; i--) {
			// The loop walks backwards so that removing index i does not shift entries still to be
			// visited.
			FilterItem item = (FilterItem)ds1Filters.get(i);
			if (_isAggregateUsed(item)) {
				ds1Filters.remove(i);
			}
		}

		// Remove conditions which use aggregate functions (to get rid of HAVINGs)
		for (int i = ds2Filters.size() - 1; i >= 0; i--) {
			FilterItem item = (FilterItem)ds2Filters.get(i);
			if (_isAggregateUsed(item)) {
				ds2Filters.remove(i);
			}
		}

		// Are the where filters comparable?
		
		Iterator it3 = ds1Filters.iterator();
		Iterator it4 = ds2Filters.iterator();
		// Once aggregate filters are dropped, the remaining filters must match one to one, in
		// order, by readable text.
		while (it3.hasNext() && it4.hasNext()) {
			FilterItem item3 = (FilterItem)it3.next();
			FilterItem item4 = (FilterItem)it4.next();
			
			String expr3 = StringExpressionUtil.getInstance().getReadableText(item3.getExpression());
			String expr4 = StringExpressionUtil.getInstance().getReadableText(item4.getExpression());
			
			if (!ObjectUtilities.same(expr3, expr4)) {
				isEquivalent = false;
				break;
			}
		}
		
		if (it3.hasNext() != it4.hasNext()) {
			isEquivalent = false;
		}
		
		return isEquivalent;
	}
	
	
	// Combines the filters of two data selections into a copy of the first one,
	// AND'ing or OR'ing them according to the given relation type.
	private static DataSelection _combineFilters(ConditionalRelationType type,
			DataSelection ds1,
			DataSelection ds2) throws MetadataException {
		
		// The merged selection starts as a copy of ds1. All filters are rebuilt on that copy and
		// then replace its filter list.
		DataSelection ds3 = ds1.copy();
		List filters = new ArrayList();
		
		// If the filters should be AND'd just add all the filter items together
		if (type == ConditionalRelationType.AND) {
			filters.addAll(copyFilter(ds3, ds1.getFilters()));
			filters.addAll(copyFilter(ds3, ds2.getFilters()));
		}
		else {
			
			// If there is one or no filter item no need to make 
			// anything compound
			CompoundFilter ds1FilterCompound = null;
			// A side with two or more filters becomes an AND chain first, so it can act as one
			// operand of the top OR.
			if (ds1.getFilters().size() > 1) {
				ds1FilterCompound = _convertListToCompoundFilter(ds3, ds1.getFilters());
			}

			CompoundFilter ds2FilterCompound = null;
			if (ds2.getFilters().size() > 1) {
				ds2FilterCompound = _convertListToCompoundFilter(ds3, ds2.getFilters());
			}
			
			CompoundFilter topFilterCompound = ds3.newCompoundFilter();
			topFilterCompound.setRelationType(ConditionalRelationType.OR);
			if (ds1FilterCompound != null && ds2FilterCompound != null) {
				topFilterCompound.setLeftFilter(copyFilter(ds3, ds1FilterCompound));
				topFilterCompound.setRightFilter(copyFilter(ds3, ds2FilterCompound));
			}
			else if (ds1FilterCompound != null) {
				// An unfiltered other side selects every row, so the union then needs no filter.
				if (ds2.getFilters().size() > 0) {
					topFilterCompound.setLeftFilter(copyFilter(ds3, ds1FilterCompound));
					topFilterCompound.setRightFilter(copyFilter(ds3, (FilterItem)ds2.getFilters().get(0)));
				}
			}
			else if (ds2FilterCompound != null) {
				if (ds1.getFilters().size() > 0) {
					topFilterCompound.setLeftFilter(copyFilter(ds3, ds2FilterCompound));
					topFilterCompound.setRightFilter(copyFilter(ds3, (FilterItem)ds1.getFilters().get(0)));
				}
			}
			else if (ds1.getFilters().size() == 1 && ds2.getFilters().size() == 1) {
				// Example: ds1 holding f1 and ds2 holding f2 yield the single filter OR(f1, f2).
				topFilterCompound.setLeftFilter(copyFilter(ds3, (FilterItem)ds1.getFilters().get(0)));
				topFilterCompound.setRightFilter(copyFilter(ds3, (FilterItem)ds2.getFilters().get(0)));
			}
			// Otherwise neither side has more than one filter and at least one side has none: the
			// unfiltered side selects every row, so the union needs no filter.
				
			// The top OR is kept only if it received a left operand.
			if (topFilterCompound.getLeftFilter() != null) {
				ds3.addBusinessItem(topFilterCompound);
				filters.add(topFilterCompound);
			}
		}
		
		ds3.setFilters(filters);
		
		return ds3;
	}
	
	/**
	 * Order is preserved, and each copy is added to ds.
	 */
	public static List copyFilter(DataSelection ds, List oldFilters) throws MetadataException {
		List newFilters = new ArrayList();
		
		Iterator it = oldFilters.iterator();
		while (it.hasNext()) {
			FilterItem oldFilter = (FilterItem)it.next();
			newFilters.add(copyFilter(ds, oldFilter));
		}

		return newFilters;
	}

	/**
	 * Returns null for null input and adds nothing to ds. Compound filters are copied recursively,
	 * so every nested copy is also added to ds.
	 */
	public static FilterItem copyFilter(DataSelection ds, FilterItem oldFilter) throws MetadataException {
		FilterItem newFilter = null;
		if (oldFilter instanceof CompoundFilter) {
			newFilter = ds.newCompoundFilter();
			newFilter.setLabel(oldFilter.getLabel());
			newFilter.setDescription(oldFilter.getDescription());
			newFilter.setExtendedAttributes(oldFilter.getExtendedAttributes());
			newFilter.setIsHidden(oldFilter.isHidden());
			
			((CompoundFilter)newFilter).setLeftFilter(
					copyFilter(ds, ((CompoundFilter)oldFilter).getLeftFilter()));
			((CompoundFilter)newFilter).setRightFilter(
					copyFilter(ds, ((CompoundFilter)oldFilter).getRightFilter()));
			((CompoundFilter)newFilter).setIsNegated(((CompoundFilter)oldFilter).isNegated());
			((CompoundFilter)newFilter).setRelationType(((CompoundFilter)oldFilter).getRelationType());
		} else if (oldFilter != null){
			newFilter = ds.newFilterItem();
			newFilter.setLabel(oldFilter.getLabel());
			newFilter.setDescription(oldFilter.getDescription());
			newFilter.setExtendedAttributes(oldFilter.getExtendedAttributes());
			newFilter.setIsHidden(oldFilter.isHidden());
			// Expressions that are business model resources are shared with the original filter.
			// Any other expression is cloned.
			if (!(oldFilter.getExpression() instanceof BusinessModelResource)) {
				try {
					ExpressionInterface oldExpr = oldFilter.getExpression();
					ExpressionInterface newExpr = (ExpressionInterface) oldExpr.clone();
					newFilter.setExpression(newExpr);
				}
				catch(CloneNotSupportedException cnse) {
					throw new MetadataException(cnse, "Unable to clone filter's expression.");
				}
			} else {
				newFilter.setExpression(oldFilter.getExpression());				
			}
		}

		if (newFilter != null) {
			ds.addBusinessItem(newFilter);
		}

		return newFilter;
	}
	
	/**
	 * Builds a right-nested AND chain over the given items without copying them. Example: [f1, f2,
	 * f3] gives C1(f1 AND C2(f2 AND C3(f3))). The innermost compound has only a left filter, and
	 * no relation type is set on it here. Every level is added to bm. An empty list yields a
	 * compound with no operands.
	 */
	private static CompoundFilter _convertListToCompoundFilter(BusinessModel bm, List filterItems) throws MetadataException {
		CompoundFilter outerFilter = bm.newCompoundFilter();
		bm.addBusinessItem(outerFilter);

		// Working on a copy keeps the caller's list intact while the head is removed.
		List workList = new ArrayList(filterItems);
		
		if (workList.size() >= 1) {
			outerFilter.setLeftFilter((FilterItem)workList.get(0));
			workList.remove(0);
		}

		if (workList.size() > 0) {
			outerFilter.setRelationType(ConditionalRelationType.AND);
			outerFilter.setRightFilter(_convertListToCompoundFilter(bm, workList));
		}
	
		return outerFilter;
	}
}
