/*
 * Builds the DataSelection for one list of a multi-measure query around a control-measure table,
 * here called the Mx table. Control measures come from that table, other measures become
 * missing-value columns, and category columns can come from per-dimension sub-queries.
 * buildDataModel drives everything. It first sets _mxTable to the single measure table, or to a
 * generated "Mx1" sub-query when several were given. When dependent tables or several Mx tables
 * exist, it splits the effective joins into paths hanging off the Mx table and builds one
 * distinct-values U0 sub-query per path or adjacent table, each joined back to the Mx table by its
 * original join condition with columns remapped by SAS name. Nearly every helper reads _mxTable,
 * so buildDataModel must run before any of them.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.MissingValues;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Association;
import com.ralnoro.iquery.metadata.business.AssociationLevel;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationType;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.physical.Column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The fields set in the constructor do not change afterwards, while _mxTable is assigned again on
 * each buildDataModel call.
 */
public class UQuery {

    /**
     * Control measures are compared with == in itemIsNotAControlMeasure and
     * findDependentMeasureTables, so callers must pass the same SelectedItem instances that appear
     * in the selected-item lists.
     */
    private final List<SelectedItem> _controlMeasures;
    /**
     * checkDataSource excludes these tables by identity when collecting dependent tables, and
     * buildDataModel uses the first one as the Mx table when only one was given.
     */
    private final List<DataSourceTable> _measureTables;
    /**
     * The table that joins, filters and key columns are classified against, mostly by identity; it
     * is null until buildDataModel sets it.
     */
    private DataSourceTable _mxTable;
    /**
     * When true, control measures are read from a generated Mx sub-query instead of a base table,
     * and the U0 split is always performed.
     */
    private boolean _multipleMxTables = false;
    private AssociationStrategy _associationStrategy;
    /**
     * List number passed to the strategy for result-set IDs and used in the U-prefixed column
     * names searched in buildDataSelection.
     */
    private int _listNum;

    private static final Logger _logger = LogManager.getLogger(UQuery.class);

    public UQuery(final List<SelectedItem> controlMeasureList, final List<DataSourceTable> dataSourceTableList, final int listNum, AssociationStrategy associationStrategy) throws MetadataException, GenerationException {
        // Copies into unmodifiable lists so later changes to the caller's lists do not reach this
        // object.
        _controlMeasures    = Collections.unmodifiableList(new ArrayList<SelectedItem>(controlMeasureList));
        _measureTables      = Collections.unmodifiableList(new ArrayList<DataSourceTable>(dataSourceTableList));
        if(dataSourceTableList.size() > 1)
        {
        	_multipleMxTables = true;
        	// The value 0 and the table list go to throwExceptionWithReason before _listNum and
        	// _associationStrategy are stored, so if that call throws, no instance is created.
        	associationStrategy.throwExceptionWithReason(0, _measureTables);
        }
        _listNum 			= listNum;
        _associationStrategy = associationStrategy;
    }

    /**
     * Takes one of two routes. With no dependent tables and a single Mx table, every selected item
     * is mapped directly. Otherwise the U0 sub-queries are built first and categories are rebound
     * to their columns. In both cases the Mx-level pre-aggregation filters are added last.
     * effectiveJoins itself is only read, and matrix may be null.
     */
    public DataSelection buildDataModel(ArrayList<SelectedItem> originalSelectedItems, DataSelection outerQuery, List<Join> effectiveJoins, AssociationMatrix matrix) throws MetadataException {
    	DataSelection dataSelection = (DataSelection)(ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection(outerQuery);
    	dataSelection.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,true);
 		// _mxTable must be set before the filter and join helpers below run, because they compare
 		// against it.
 		if(_multipleMxTables)
 		{
 		 _mxTable = buildMXSegment(dataSelection, outerQuery);
 		}	
 		else
 			_mxTable = _measureTables.get(0);
 		// Only the emptiness of this map is read here; every list stored in it is empty.
 		LinkedHashMap<DataSourceTable, ArrayList<SelectedItem>> dependentTables = getDependentTables(matrix, originalSelectedItems);
 		// Collected before the U0 branch but applied last, after all result items exist.
 		ArrayList<FilterItem> uQueryFilterItems = findPreAggFiltersFromMxTable();
 		if((dependentTables.isEmpty()) && (!_multipleMxTables))
 		{
 			buildDataSelection(dataSelection,originalSelectedItems);    	
 		}
 		else
 		{
 			// getJoinPathsFromMxTable fills this with the Mx join of every adjacent table and then
 			// removes tables that lead to further joins, so afterwards it holds only single-table
 			// neighbours.
 			LinkedHashMap<DataSourceTable,Join> otherSideOfMxTable = new LinkedHashMap<DataSourceTable,Join>();
 			LinkedHashMap<ArrayList<Join>, Join> U0JoinPaths = getJoinPathsFromMxTable(otherSideOfMxTable, effectiveJoins);
 			ArrayList<SelectedItem> categories = getCategories(originalSelectedItems);
 		    ArrayList<DataSourceRelationalQuery> U0DSRQ = new ArrayList<DataSourceRelationalQuery>();
 			// Each accepted U0 sub-query is added both to dataSelection and to U0DSRQ; U0DSRQ is
 			// then searched to rebind categories to sub-query columns.
 			buildU0Segment(dataSelection, outerQuery, categories, U0JoinPaths, U0DSRQ, otherSideOfMxTable);
			buildDataSelection(dataSelection,originalSelectedItems,U0DSRQ);
 		}
 		generatePreAggFilters(dataSelection, uQueryFilterItems);
    	return dataSelection;
    }

	/**
	 * Splits effectiveJoins by identity against _mxTable. Each join touching it on either side is
	 * recorded under its opposite table, and a later join to the same table replaces the earlier
	 * entry. The returned copy holds only the joins that do not touch it. Example: joins Mx–A, A–B
	 * and Mx–D give the map {A: Mx–A, D: Mx–D} and the list [A–B].
	 */
	private ArrayList<Join> findOtherSideOfMxTableJoins(LinkedHashMap<DataSourceTable,Join> otherSideOfMxTable, List<Join> effectiveJoins) throws MetadataException {
		ArrayList<Join> copyOfJoins = new ArrayList<Join>(effectiveJoins);
		for(Join join : effectiveJoins)
		{
			if(join.getLeftDataSource() == _mxTable)
			{
				otherSideOfMxTable.put(join.getRightDataSource(), join);
				// remove uses equals and deletes the first matching element of the copy; iterating
				// the original list while removing from the copy avoids concurrent modification.
				copyOfJoins.remove(join);
			}
			else if(join.getRightDataSource() == _mxTable)
			{
				otherSideOfMxTable.put(join.getLeftDataSource(), join);
				copyOfJoins.remove(join);
			}
		}
		return copyOfJoins;
	}

    /**
     * For every table adjacent to the Mx table, collects the chain of joins reachable from it
     * without passing through the Mx table and maps that chain to the adjacent table's Mx join.
     * Adjacent tables that reach further joins are removed from otherSideOfMxTable. Example: joins
     * Mx–A, A–B, B–C and Mx–D give {[A–B, B–C]: Mx–A}, and the map keeps only D.
     */
    private LinkedHashMap<ArrayList<Join>, Join> getJoinPathsFromMxTable(LinkedHashMap<DataSourceTable,Join> otherSideOfMxTable, List<Join> effectiveJoins) throws MetadataException {
    	ArrayList<Join> joinList = findOtherSideOfMxTableJoins(otherSideOfMxTable, effectiveJoins);
    	LinkedHashMap<ArrayList<Join>, Join> U0JoinPaths = new LinkedHashMap<ArrayList<Join>, Join>();
    	Iterator<Map.Entry<DataSourceTable, Join>> iterator = otherSideOfMxTable.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<DataSourceTable, Join> e = iterator.next();
			DataSourceTable otherSideMxTable = e.getKey();
			// Stays true when no join leads away from this neighbour, which leaves it in the map
			// as a single-table segment.
			boolean singleTable = true;
			ArrayList<Join> thisJoinPath = new ArrayList<Join>();
			ArrayList<DataSourceTable> otherSideOfThisTable = findOtherSideOfThisTableJoins(otherSideMxTable, joinList);
			for(DataSourceTable otherSideTable : otherSideOfThisTable)
			{
				// Removing through the iterator drops each first-hop join from joinList, so a
				// later neighbour cannot claim it. Joins added by the recursion are removed only
				// from the recursion's own copies.
				for(Iterator<Join> jiterator = joinList.iterator(); jiterator.hasNext();)
				{
					Join join = jiterator.next();
					if((join.getLeftDataSource() == otherSideMxTable) && (join.getRightDataSource() == otherSideTable) && 
							(join.getRightDataSource()!= _mxTable))
					{	
						thisJoinPath.add(join);
						jiterator.remove();
						singleTable = false;
						// Extends the path from the far table; the list passed no longer holds
						// this join, so the walk does not step straight back.
						findJoinPathForU0Segment(join.getRightDataSource(), thisJoinPath, joinList);
					}
					else if((join.getRightDataSource() == otherSideMxTable) && (join.getLeftDataSource() == otherSideTable) &&
							(join.getLeftDataSource()!= _mxTable))
					{	
						thisJoinPath.add(join);
						jiterator.remove();
						singleTable = false;
						findJoinPathForU0Segment(join.getLeftDataSource(), thisJoinPath, joinList);
					}
				}
			}
			if(!singleTable)
			{
				// ArrayList keys hash by content, so the path must not change after this put.
				U0JoinPaths.put(thisJoinPath, otherSideOfMxTable.get(otherSideMxTable));
				// Removing through the entry iterator is what allows the map to shrink while it is
				// being walked.
				iterator.remove();
			}
		}
		return U0JoinPaths;
	}

	/**
	 * Depth-first extension of thisJoinPath from thisJoinTable. Every join linking it to a non-Mx
	 * neighbour is appended, and the walk continues from that neighbour with a list that lacks the
	 * used join. Each deeper call receives a shorter list, so the recursion ends once the joins
	 * run out.
	 */
	private void findJoinPathForU0Segment(DataSourceTable thisJoinTable, ArrayList<Join> thisJoinPath, ArrayList<Join> masterJoinList) throws MetadataException {
 		// Removals go to this copy so that masterJoinList can be iterated without concurrent
 		// modification.
 		ArrayList<Join> copyOfMasterJoinList = new ArrayList<Join>();
 		copyOfMasterJoinList.addAll(masterJoinList);
 		List<DataSourceTable> otherSideOfThisTable = findOtherSideOfThisTableJoins(thisJoinTable, masterJoinList);
		for(DataSourceTable otherSideTable : otherSideOfThisTable)
		{
			for(Join join : masterJoinList)
			{
				if((join.getLeftDataSource() == thisJoinTable) && (join.getRightDataSource() == otherSideTable) &&
						(join.getRightDataSource()!= _mxTable))
				{	
					thisJoinPath.add(join);
					copyOfMasterJoinList.remove(join);
					findJoinPathForU0Segment(join.getRightDataSource(), thisJoinPath, copyOfMasterJoinList);
				}
				else if((join.getRightDataSource() == thisJoinTable) && (join.getLeftDataSource() == otherSideTable) &&
						(join.getLeftDataSource()!= _mxTable))
				{	
					thisJoinPath.add(join);
					copyOfMasterJoinList.remove(join);
					findJoinPathForU0Segment(join.getLeftDataSource(), thisJoinPath, copyOfMasterJoinList);
				}
			}
		}
    }
	
	/**
	 * Returns the opposite table of each join that touches thisTable, in join order. A table
	 * joined twice appears twice, and a join with thisTable on both sides yields thisTable itself.
	 */
	private ArrayList<DataSourceTable> findOtherSideOfThisTableJoins(DataSourceTable thisTable, ArrayList<Join> thisJoinPath) throws MetadataException {
		ArrayList<DataSourceTable> otherSideOfThisTable = new ArrayList<DataSourceTable>();
		for(Join join : thisJoinPath)
		{
			if(join.getLeftDataSource() == thisTable)
			{
				otherSideOfThisTable.add(join.getRightDataSource());
			}
			else if(join.getRightDataSource() == thisTable)
			{
				otherSideOfThisTable.add(join.getLeftDataSource());
			}
		}
		return otherSideOfThisTable;
	}

	/**
	 * Selects the where filters that belong at the Mx level of this query. A filter with data
	 * items is decided by those items; only a filter without data items falls back to its columns.
	 */
	private ArrayList<FilterItem> findPreAggFiltersFromMxTable() throws MetadataException 
	{
		List<FilterItem> effectiveFilters = _associationStrategy.getWhereFilters();
		ArrayList<FilterItem> uQueryFilterItems = new ArrayList<FilterItem>();
		for(FilterItem originalFilterItem : effectiveFilters)
		{
			boolean dataItemFound = findMxFiltersBasedOnDataItems(originalFilterItem,uQueryFilterItems);
			if(!dataItemFound)
				findMxFiltersBasedOnColumns(originalFilterItem,uQueryFilterItems);
		}
		return uQueryFilterItems;
	}
	
	/**
	 * Selects the where filters to push into one U0 sub-query. Unlike the Mx check, a filter whose
	 * data items match none of u0TableList returns false and is then tried by its columns.
	 */
	private ArrayList<FilterItem> findPreAggFiltersForThisU0Segment(List<DataSourceTable> u0TableList) throws MetadataException 
	{
		List<FilterItem> effectiveFilters = _associationStrategy.getWhereFilters();
		ArrayList<FilterItem> u0FilterItems = new ArrayList<FilterItem>();
		for(FilterItem originalFilterItem : effectiveFilters)
		{
			boolean dataItemFound = findU0FiltersBasedOnDataItems(originalFilterItem,u0FilterItems, u0TableList);
			if(!dataItemFound)
				findU0FiltersBasedOnColumns(originalFilterItem,u0FilterItems, u0TableList);
		}
		return u0FilterItems;
	}

	/**
	 * Only the first data item is inspected, because the loop breaks after one pass. The filter is
	 * kept when that item's table is the Mx table, and true is returned whenever the filter has
	 * any data item, even if the filter was not kept.
	 */
	private boolean findMxFiltersBasedOnDataItems(FilterItem originalFilterItem, List<FilterItem> uQueryFilterItems) throws MetadataException 
	{
		boolean dataItemFound = false;
		List<DataItem> dataItemsForThisFilter = originalFilterItem.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
		for(Iterator iterator = dataItemsForThisFilter.iterator(); iterator.hasNext();)
		{
			DataItem dataItem = (DataItem) iterator.next();
			if(_associationStrategy.findDataSourceTable(dataItem) == _mxTable)
			{
				uQueryFilterItems.add(originalFilterItem);
			}
			dataItemFound = true;
			break;
		}
		return dataItemFound;
	}
	
	/**
	 * Returns true at the first data item whose table is not the Mx table but is one of
	 * u0TableList, adding the filter once; the table lookup runs again for each U0 table.
	 */
	private boolean findU0FiltersBasedOnDataItems(FilterItem originalFilterItem, List<FilterItem> u0FilterItems, List<DataSourceTable> u0TableList) throws MetadataException 
	{
		List<DataItem> dataItemsForThisFilter = originalFilterItem.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
		for(DataItem dataItem : dataItemsForThisFilter)	
		{
			if(_associationStrategy.findDataSourceTable(dataItem) != _mxTable)
			{
				for(DataSourceTable thisU0Table : u0TableList)
				{
					if(_associationStrategy.findDataSourceTable(dataItem) == thisU0Table)
					{
						u0FilterItems.add(originalFilterItem);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks only the first qualified column and keeps the filter when that column is, by
	 * identity, one of the Mx table's columns. A filter with no columns is never kept.
	 */
	private void findMxFiltersBasedOnColumns(FilterItem originalFilterItem, List<FilterItem> uQueryFilterItems) throws MetadataException 
	{
		List<QualifiedColumn> thisFilterQualifiedColumns = originalFilterItem.getResources(QualifiedColumn.class,BusinessModel.SEARCH_NONRECURSIVELY);
		List<QualifiedColumn> columnList = _mxTable.getQualifiedColumns();
		for(Iterator iterator = thisFilterQualifiedColumns.iterator(); iterator.hasNext();)
		{
			QualifiedColumn filterColumn = (QualifiedColumn) iterator.next();
			for(Iterator<QualifiedColumn> measureColumnIterator = columnList.iterator(); measureColumnIterator.hasNext();)
			{
				QualifiedColumn measureTableColumn = measureColumnIterator.next();
				if(filterColumn == measureTableColumn)
				{
					uQueryFilterItems.add(originalFilterItem);
					break;
				}
			}
			break;
		}
	}

	/**
	 * A filter that references any Mx table column by identity stays at the Mx level and is not
	 * added here. Other columns match U0 table columns by identity.
	 */
	private void findU0FiltersBasedOnColumns(FilterItem originalFilterItem, List<FilterItem> u0FilterItems, List<DataSourceTable> u0TableList) throws MetadataException 
	{
		List<QualifiedColumn> thisFilterQualifiedColumns = originalFilterItem.getResources(QualifiedColumn.class,BusinessModel.SEARCH_NONRECURSIVELY);
		List<QualifiedColumn> columnList = _mxTable.getQualifiedColumns();
		// Columns are checked in order, and the first decisive one ends the scan: an Mx column
		// rejects the filter, a U0 column accepts it, and a column in neither moves the scan to
		// the next column.
		for(QualifiedColumn filterColumn : thisFilterQualifiedColumns)
		{
			for(QualifiedColumn measureTableColumn : columnList)
			{
				if(filterColumn == measureTableColumn)
				{
					return;
				}
			}
			for(DataSourceTable thisU0Table : u0TableList)
			{
				List<QualifiedColumn> thisU0TableColumnList = thisU0Table.getQualifiedColumns();
				for(QualifiedColumn thisU0TableColumn : thisU0TableColumnList)
				{
					if(filterColumn == thisU0TableColumn)
					{
						u0FilterItems.add(originalFilterItem);
						return;
					}
				}
			}
		}
	}

	/**
	 * Keeps the items whose usage is category, in selection order; these are the items that U0
	 * segments claim.
	 */
	private ArrayList<SelectedItem> getCategories(List<SelectedItem> originalSelectedItems) throws MetadataException {
		ArrayList<SelectedItem> categories = new ArrayList<SelectedItem>();
    	for(SelectedItem item : originalSelectedItems)
    	{
    		if(item.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY)
    		{
    			categories.add(item);
    		}
    	}
		return categories;
	}

	/**
	 * Direct mapping used when no U0 split happens. Non-control measures become missing-value
	 * columns, while control measures, categories and every other item become references to the
	 * original items.
	 */
	private void buildDataSelection(DataSelection dataSelection, List<SelectedItem> originalSelectedItems) throws MetadataException {
		for(SelectedItem item : originalSelectedItems)
		{	
			if((item.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) && itemIsNotAControlMeasure(item)) //if item is a measure other than a control measure
			{
				generateNewMissingDataItem(dataSelection, item.getItem());
			}
			else
			{
				generateNewDataItem(item.getItem(), dataSelection);
			}
		}
	}
	
	/**
	 * Mapping used after the U0 split. Non-control measures become missing values. Control
	 * measures are referenced directly when there is one Mx table, or else matched by SAS name to
	 * a column of the Mx sub-query. Other items are rebound to the first U0 sub-query column that
	 * carries them and fall back to a reference when none does.
	 */
	private void buildDataSelection(DataSelection dataSelection, List<SelectedItem> originalSelectedItems, List<DataSourceRelationalQuery> u0DSRQ) throws MetadataException
	{
		for(SelectedItem item : originalSelectedItems)
		{	
			// Multi-Mx control measures and non-calculated items need at least one qualified
			// column, because get(0) is read below.
			List<QualifiedColumn> originalQualifiedColumn = item.getResources(QualifiedColumn.class,BusinessModel.SEARCH_THRU_ALL);
			if((item.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) && itemIsNotAControlMeasure(item)) //if item is a measure other than a control measure
			{
				generateNewMissingDataItem(dataSelection, item.getItem());
			}
			else if(item.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) //if item is a control measure 
			{
				if(!_multipleMxTables)
					generateNewDataItem(item.getItem(), dataSelection);
				else
				{
					// Looks for the column that buildMXSegment selected from this measure's first
					// qualified column; if none matches, nothing is added for the item.
					List<Column> mxDSRQColumns = _mxTable.getColumns();
					for(Column mxColumn : mxDSRQColumns)
					{
						if(mxColumn.getSasName().equals(originalQualifiedColumn.get(0).getSasName()))
						{
							generateNewDataItem(mxColumn, dataSelection, Role.COLUMN);
							break;
						}
					}
				}
			}
			else
			{
				if(u0DSRQ.isEmpty())
				{
					generateNewDataItem(item.getItem(), dataSelection);	
				}
				else
				{
					boolean categoryFound = false;
					DataSourceTable dsTable; 
					for(Iterator<DataSourceRelationalQuery> u0DSRQiterator = u0DSRQ.iterator(); u0DSRQiterator.hasNext();)
					{
						// buildMXSegment returns a DataSourceRelationalQuery as a DataSourceTable,
						// so this cast holds for every element.
						dsTable = (DataSourceTable) u0DSRQiterator.next();
						List<Column> dsrqColumns = dsTable.getColumns();
						for(Iterator<Column> columnsIterator = dsrqColumns.iterator(); columnsIterator.hasNext();)
						{
							Column column = columnsIterator.next();
							if(item.getItem().isCalculatedItem())
							{
								// Calculated categories are looked up by this composed name; for
								// example, list 2 and result-set ID X give U2X.
								String UNumMatchingSASName = "U" + _listNum + item.getItem().getResultSetID();
								if(column.getSasName().equals(UNumMatchingSASName))
								{
									generateNewDataItem(column, dataSelection, Role.COLUMN);
									categoryFound = true;
									break;
								}
							}
							else
							{
								// Non-calculated items match on the SAS name of their first
								// qualified column.
								if(column.getSasName().equals(originalQualifiedColumn.get(0).getSasName()))
								{
									generateNewDataItem(column, dataSelection, Role.COLUMN);
									categoryFound = true;
									break;
								}
							}
						}
						if(categoryFound)
							break;
					}
					// The category is carried by no U0 sub-query, so the original item is
					// referenced instead.
					if(!categoryFound)
						generateNewDataItem(item.getItem(), dataSelection);
				}	
			}
		}
	}

	/**
	 * Copies each filter's expression into a new filter item owned by dataSelection, registers it,
	 * and passes the whole list to setFilters. An empty input still calls setFilters, with an
	 * empty list.
	 */
	private void generatePreAggFilters(DataSelection dataSelection, List<FilterItem> originalFilterItems) throws MetadataException 
	{
		List<FilterItem> filterItems = new ArrayList<FilterItem>();
		for(FilterItem filterItem : originalFilterItems)
		{
			FilterItem newFI = dataSelection.newFilterItem();
    		newFI.setExpression(filterItem.getExpression());
    		dataSelection.addBusinessItem(newFI);
    		filterItems.add(newFI);
		}
		dataSelection.setFilters(filterItems);
	}

	/**
	 * Builds the sub-query used as the Mx source when several measure tables were given. It holds
	 * one column per control measure, taken from that measure's first qualified column, and is
	 * wrapped as a relational-query data source labelled Mx1 and added to dataSelection. The
	 * returned source becomes _mxTable, so later identity checks compare against this sub-query,
	 * not against any base table.
	 */
	private DataSourceTable buildMXSegment(DataSelection dataSelection, DataSelection outerQuery) throws MetadataException 
	{
		DataSelection mxDataSelection = (DataSelection)(ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection(outerQuery);
		mxDataSelection.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,true);
		for(SelectedItem measureItem : _controlMeasures)
		{
			List<QualifiedColumn> measureColumnList= measureItem.getResources(QualifiedColumn.class,BusinessModel.SEARCH_THRU_ALL);
			// get(0) requires each control measure to resolve to at least one qualified column.
			generateNewDataItem(measureColumnList.get(0), mxDataSelection, Role.COLUMN);
		}	
		DataSourceRelationalQuery mxDSRQ = dataSelection.newDataSourceRelationalQuery(mxDataSelection);
		mxDSRQ.setLabel("Mx1");
		dataSelection.addDataSource(mxDSRQ);
		return mxDSRQ;
	}

	/**
	 * Path segments are built before single-table segments, and both share remainingCategories, so
	 * a category claimed by a multi-table path is not claimed again by an adjacent single table.
	 * The Mx-to-U0 joins collected in newJoinPath then become dataSelection's explicit join path.
	 */
	private void buildU0Segment(DataSelection dataSelection, DataSelection outerQuery, ArrayList<SelectedItem> categories, LinkedHashMap<ArrayList<Join>, Join> joinMap, ArrayList<DataSourceRelationalQuery> U0DSRQ, LinkedHashMap<DataSourceTable,Join> otherSideOfMxTable) throws MetadataException {
		ArrayList<Join> newJoinPath = new ArrayList<Join>();
		ArrayList<SelectedItem> remainingCategories = new ArrayList<SelectedItem>(categories);
		buildU0SegmentFromJoinPaths(dataSelection, outerQuery, categories, remainingCategories, joinMap, newJoinPath, U0DSRQ);
		buildU0SegmentFromSingleTables(dataSelection, outerQuery, categories, remainingCategories, newJoinPath, U0DSRQ, otherSideOfMxTable);
		((ExplicitJoinPathSupport)dataSelection).setExplicitJoinPath(newJoinPath);
	}
	
	/**
	 * For each join path, builds a U0 sub-query and, if buildu0DataSelection accepts it, adds it
	 * as a data source and joins it to _mxTable. The join condition is a clone of the original Mx
	 * join: Mx-side columns are remapped into _mxTable and other-side columns into the new
	 * sub-query, matched by SAS name. The new join always has _mxTable on the left.
	 */
	private void buildU0SegmentFromJoinPaths(DataSelection dataSelection, DataSelection outerQuery, ArrayList<SelectedItem> categories, 
			ArrayList<SelectedItem> remainingCategories, LinkedHashMap<ArrayList<Join>, Join> U0JoinPaths, 
			List<Join> newJoinPath, ArrayList<DataSourceRelationalQuery> U0DSRQ) throws MetadataException {
		DataSelection U0DataSelection;
		for(Map.Entry<ArrayList<Join>, Join> e : U0JoinPaths.entrySet())
		{
			ArrayList<Join> thisJoinPath = e.getKey();
			U0DataSelection = (DataSelection)(ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection(outerQuery);
			Join u0Join = U0JoinPaths.get(thisJoinPath);
			// A rejected segment gets no data source, no join and no entry in U0DSRQ.
			if(!buildu0DataSelection(categories, remainingCategories, thisJoinPath,U0DataSelection, u0Join))
				continue;
			DataSourceRelationalQuery thisU0dsrq = dataSelection.newDataSourceRelationalQuery(U0DataSelection);
 	        dataSelection.addDataSource(thisU0dsrq);
 	        U0DSRQ.add(thisU0dsrq);
 	        // The join is added as a business rule before its condition is set. If cloning throws
 	        // CloneNotSupportedException, the trace is printed and this join is not added to
 	        // newJoinPath.
 	        Join dsrqJoin = dataSelection.newJoin();
 			dataSelection.addBusinessRule(dsrqJoin);
			ConditionalExpression condition;
			try 
			{
				condition = (ConditionalExpression) u0Join.getJoinCondition().clone();
				// Which side of the original join held the Mx table decides which columns go to
				// _mxTable and which to the sub-query. replaceColumns leaves unchanged any column
				// that has no same-named match.
				if(u0Join.getLeftDataSource() == _mxTable)
				{
					replaceColumns(condition,u0Join.getLeftDataSource(),_mxTable,dsrqJoin.getBusinessModel());
					replaceColumns(condition,u0Join.getRightDataSource(),thisU0dsrq,dsrqJoin.getBusinessModel());
				}
				else
				{
					replaceColumns(condition,u0Join.getRightDataSource(),_mxTable,dsrqJoin.getBusinessModel());
					replaceColumns(condition,u0Join.getLeftDataSource(),thisU0dsrq,dsrqJoin.getBusinessModel());
				}
				dsrqJoin.setLeftDataSource(_mxTable);
				dsrqJoin.setRightDataSource(thisU0dsrq);
				dsrqJoin.setJoinCondition(condition);
				newJoinPath.add(dsrqJoin);
			} 
			catch (CloneNotSupportedException ex) 
			{
				ex.printStackTrace();
			}	    	
 		}
	}
	
	/**
	 * Same construction as buildU0SegmentFromJoinPaths, applied to each adjacent table still in
	 * the map. The sub-query reads a single table and gets no explicit join path.
	 */
	private void buildU0SegmentFromSingleTables(DataSelection dataSelection, DataSelection outerQuery, ArrayList<SelectedItem> categories, 
			ArrayList<SelectedItem> remainingCategories, List<Join> newJoinPath, ArrayList<DataSourceRelationalQuery> U0DSRQ, 
			LinkedHashMap<DataSourceTable,Join> otherSideOfMxTableMap) throws MetadataException {
		DataSelection U0DataSelection;
		for(Map.Entry<DataSourceTable, Join> e : otherSideOfMxTableMap.entrySet())
		{
			DataSourceTable otherSideOfMxTable = e.getKey();
			U0DataSelection = (DataSelection)(ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection(outerQuery);
			Join u0Join = otherSideOfMxTableMap.get(otherSideOfMxTable);
			if(!buildu0DataSelection(categories, remainingCategories, otherSideOfMxTable,U0DataSelection, u0Join))
				continue;
			DataSourceRelationalQuery thisU0dsrq = dataSelection.newDataSourceRelationalQuery(U0DataSelection);
 	        dataSelection.addDataSource(thisU0dsrq);
 	        U0DSRQ.add(thisU0dsrq);
 	        Join dsrqJoin = dataSelection.newJoin();
 			dataSelection.addBusinessRule(dsrqJoin);
			ConditionalExpression condition;
			try 
			{
				condition = (ConditionalExpression) u0Join.getJoinCondition().clone();
				if(u0Join.getLeftDataSource() == _mxTable)
				{
					replaceColumns(condition,u0Join.getLeftDataSource(),_mxTable,dsrqJoin.getBusinessModel());
					replaceColumns(condition,u0Join.getRightDataSource(),thisU0dsrq,dsrqJoin.getBusinessModel());
				}
				else
				{
					replaceColumns(condition,u0Join.getRightDataSource(),_mxTable,dsrqJoin.getBusinessModel());
					replaceColumns(condition,u0Join.getLeftDataSource(),thisU0dsrq,dsrqJoin.getBusinessModel());
				}
				dsrqJoin.setLeftDataSource(_mxTable);
				dsrqJoin.setRightDataSource(thisU0dsrq);
				dsrqJoin.setJoinCondition(condition);
				newJoinPath.add(dsrqJoin);
			} 
			catch (CloneNotSupportedException ex) 
			{
				ex.printStackTrace();
			}	    	
 		}
	}

	/**
	 * Fills one U0 sub-query with distinct values: the unclaimed categories whose columns lie in
	 * this path's tables, the key columns of the Mx join, and the where filters for these tables.
	 * Returns false, leaving the segment out, when it claims no category but some category from
	 * the full list touches its tables. A path that touches no category at all is still built,
	 * with only its key columns.
	 */
	private boolean buildu0DataSelection(ArrayList<SelectedItem> categories, ArrayList<SelectedItem> remainingCategories, List<Join> thisJoinPath, DataSelection U0DataSelection, Join mxJoin) throws MetadataException {
		U0DataSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES,true);
		U0DataSelection.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,true);
		List<DataSourceTable> joinTables = findTablesInThisJoinPath(thisJoinPath);
		boolean categoryItemRemoved = false;
		for(Iterator<SelectedItem> iterator = remainingCategories.iterator();iterator.hasNext();)
		{
			SelectedItem categoryItem = iterator.next();
			List<QualifiedColumn> categoryColumns = categoryItem.getResources(QualifiedColumn.class,BusinessModel.SEARCH_THRU_ALL);
			int i =0;
			for(QualifiedColumn categoryColumn: categoryColumns)
			{
				i++;
				// For a calculated category, only the first qualified column decides membership,
				// and the whole calculated item is added rather than that column.
				if(i == 2 && categoryItem.getItem().isCalculatedItem())
				{
					break;
				}
				for(DataSourceTable joinTable : joinTables)
				{
					if(categoryColumn.getDataSource() == joinTable)
					{
						if(categoryItem.getItem().isCalculatedItem())
							generateNewDataItem(categoryItem.getItem(), U0DataSelection);
						else
							generateNewDataItem(categoryColumn, U0DataSelection, Role.COLUMN);
						// Removing the category from the shared list keeps later segments from
						// selecting it again.
						iterator.remove();
						categoryItemRemoved = true;
						break;
					}
				}
			}
		}
		if(!categoryItemRemoved)
		{
			if(categoriesInThisJoinPath(categories, joinTables))
				return false;
		}
		generateCategoryKeyColumnSubQuery(U0DataSelection,mxJoin);
		ArrayList<FilterItem> u0FilterItems = findPreAggFiltersForThisU0Segment(joinTables);
		generatePreAggFilters(U0DataSelection, u0FilterItems);
		((ExplicitJoinPathSupport)U0DataSelection).setExplicitJoinPath(thisJoinPath);
		return true;
	}
	
	/**
	 * True when any column of any category, claimed or not, belongs by identity to one of
	 * joinTables.
	 */
	private boolean categoriesInThisJoinPath(ArrayList<SelectedItem> categories, List<DataSourceTable> joinTables) throws MetadataException
	{
		for(SelectedItem categoryItem : categories)
		{
			List<QualifiedColumn> categoryColumns = categoryItem.getResources(QualifiedColumn.class,BusinessModel.SEARCH_THRU_ALL);
			for(QualifiedColumn categoryColumn: categoryColumns)
			{
				for(DataSourceTable joinTable : joinTables)
				{
					if(categoryColumn.getDataSource() == joinTable)
					{	
						return true;
					}
				}
			}
		}
		return false;
		
	}

	/**
	 * Single-table counterpart of the path version. Here there is no break after a match, so every
	 * qualifying column of a non-calculated category in this table is added. The acceptance rule
	 * and the key-column and filter steps are the same, and no explicit join path is set.
	 */
	private boolean buildu0DataSelection(ArrayList<SelectedItem> categories, ArrayList<SelectedItem> remainingCategories, DataSourceTable otherSideOfMxTable, DataSelection U0DataSelection, Join MxJoin) throws MetadataException {
		boolean removeCategoryOccured = false;
		U0DataSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
		U0DataSelection.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true);
		for(Iterator<SelectedItem> iterator = remainingCategories.iterator(); iterator.hasNext();)
		{
			SelectedItem categoryItem = iterator.next();
			List<QualifiedColumn> categoryColumns = categoryItem.getResources(QualifiedColumn.class,BusinessModel.SEARCH_THRU_ALL);
			int i = 0;
			for(QualifiedColumn categoryColumn: categoryColumns)
			{
				i++;
				if(i == 2 && categoryItem.getItem().isCalculatedItem())
				{
					break;
				}
				if(categoryColumn.getDataSource() == otherSideOfMxTable)
				{
					if(categoryItem.getItem().isCalculatedItem())
						generateNewDataItem(categoryItem.getItem(), U0DataSelection);
					else
						generateNewDataItem(categoryColumn, U0DataSelection, Role.COLUMN);
					iterator.remove();
					removeCategoryOccured = true;
				}
			}
		}
		if(!removeCategoryOccured)
		{
			List<DataSourceTable> joinTables = new ArrayList<DataSourceTable>();
			joinTables.add(otherSideOfMxTable);
			if(categoriesInThisJoinPath(categories,joinTables))
				return false;
		}
		List<DataSourceTable> singleJoinTable = new ArrayList<DataSourceTable>();
		singleJoinTable.add(otherSideOfMxTable);
		generateCategoryKeyColumnSubQuery(U0DataSelection,MxJoin);
		ArrayList<FilterItem> u0FilterItems = findPreAggFiltersForThisU0Segment(singleJoinTable);
		generatePreAggFilters(U0DataSelection, u0FilterItems);
		return true;		
	}

	/**
	 * Rewrites condition in place. Each column from oldDataSource, compared by identity, is
	 * swapped for the column of newDataSource with the same SAS name; columns with no such match
	 * keep pointing at the old source.
	 */
	private void replaceColumns(ConditionalExpression condition, DataSourceTable oldDataSource, DataSourceTable newDataSource, BusinessModel businessModel) throws MetadataException {
		List<QualifiedColumn> columnList = condition.getResources(QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY);
		for(QualifiedColumn oldColumn : columnList)
		{
			if(oldColumn.getDataSource() == oldDataSource)
			{
				QualifiedColumn newColumn = findColumnInDataSource(oldColumn, newDataSource);
				if(newColumn != null)
					condition.replaceResource(oldColumn, newColumn, businessModel, true);
			}
		}
	}

	/**
	 * Linear search by SAS name that returns the first match, or null when newDataSource has none.
	 */
	private QualifiedColumn findColumnInDataSource(QualifiedColumn oldColumn, DataSourceTable newDataSource) throws MetadataException {
		QualifiedColumn newColumn = null;
		for(QualifiedColumn column : newDataSource.getQualifiedColumns())
		{
			if(column.getSasName().equals(oldColumn.getSasName()))
			{
				return column;
			}
		}
		return newColumn;
	}

	/**
	 * Distinct tables of the path in first-seen order, compared with contains, which uses equals;
	 * for [A–B, B–C] the result is [A, B, C].
	 */
	private List<DataSourceTable> findTablesInThisJoinPath(List<Join> thisJoinPath) {
    	List<DataSourceTable> joinTables = new ArrayList<DataSourceTable>();
    	for (Join join: thisJoinPath) 
    	{
    		if(!joinTables.contains(join.getLeftDataSource()))
    				joinTables.add(join.getLeftDataSource());
    		if(!joinTables.contains(join.getRightDataSource()))
    			joinTables.add(join.getRightDataSource());
		}
    	return joinTables;
	}
	
	/**
	 * Adds to the U0 sub-query every column of the Mx join condition whose data source is not
	 * _mxTable, once per SAS name. Each is selected with its SAS name as result-set ID, the name
	 * that replaceColumns matches on when the Mx join is rebuilt. For example, Mx.K = A.K and
	 * Mx.K2 = A.K2 select A.K and A.K2.
	 */
	private void generateCategoryKeyColumnSubQuery(DataSelection U0DataSelection, Join MxJoin) throws MetadataException 
	{ 	
		List<String> alreadySelected = new ArrayList<String>();
		ConditionalExpression MxJoinCondition = MxJoin.getJoinCondition();
		List<QualifiedColumn> MxKeyColumns = MxJoinCondition.getResources(QualifiedColumn.class,BusinessModel.SEARCH_NONRECURSIVELY);
		for(QualifiedColumn mxKeyQualifiedColumn : MxKeyColumns)
		{
			// Uses equals here, where the other _mxTable checks use ==.
			if(!mxKeyQualifiedColumn.getDataSource().equals(_mxTable))
			{
				if(!alreadySelected.contains(mxKeyQualifiedColumn.getSasName()))
				{	
					generateNewDataItem(mxKeyQualifiedColumn, U0DataSelection, Role.COLUMN);
					alreadySelected.add(mxKeyQualifiedColumn.getSasName());	
				}
			}
		}
	}

	/**
	 * Collects the tables outside this query's measure tables that make the U0 split necessary.
	 * When a matrix is given and its default measure-to-measure type is not DEPENDENT, only the
	 * first control measure's user-set associations marked DEPENDENT count, keyed by their
	 * target's table. Otherwise the tables of non-control measures and of aggregate filter items
	 * are used. Keys keep insertion order, and a repeated table keeps its first position.
	 */
	private LinkedHashMap<DataSourceTable, ArrayList<SelectedItem>> getDependentTables(AssociationMatrix matrix, List<SelectedItem> originalSelectedItems) throws MetadataException {
		LinkedHashMap<DataSourceTable, ArrayList<SelectedItem>> dependentTables = new LinkedHashMap<DataSourceTable, ArrayList<SelectedItem>>();
		if((matrix != null) && (!matrix.getDefaultMeasureToMeasureType().equals(AssociationType.DEPENDENT)))
		{
			// Requires at least one control measure; a reference is unwrapped to its base item
			// before the matrix is queried.
			DataItem sItem = _controlMeasures.get(0).getItem();
			if(sItem instanceof DataItemReference)
				sItem = ((DataItemReference)sItem).getBaseDataItem();
			List<Association> associationList = matrix.getAssociations(sItem, AssociationLevel.USER_SET);
			for (Association association : associationList)
			{
				if(association.getAssociationType() == AssociationType.DEPENDENT)
				{
					// This branch adds the target's table without the measure-table and duplicate
					// checks that checkDataSource applies.
					DataSourceTable dataSourceTable = _associationStrategy.findDataSourceTable((DataItem)association.getTargetItem());
					ArrayList<SelectedItem> nonConformedDimensions = new ArrayList<SelectedItem>();
					dependentTables.put(dataSourceTable, nonConformedDimensions);
				}
			}
		}
		else
		{
			findDependentMeasureTables(dependentTables, originalSelectedItems);
			findDependentFilterTables(dependentTables);
		}
		return dependentTables;
	}

	/**
	 * For each where filter, checks the columns of its aggregate-usage data items; non-aggregate
	 * items add nothing. A filter with no data items is checked by its own columns instead.
	 */
	private void findDependentFilterTables(LinkedHashMap<DataSourceTable, ArrayList<SelectedItem>> dependentTables) throws MetadataException {
		List<FilterItem> filterItems = _associationStrategy.getWhereFilters();
		for(FilterItem filterItem : filterItems)
		{
			boolean filterHasDataItems = false;
			List<DataItem> dataItemsForThisFilter = filterItem.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
			for(DataItem filterDataItem : dataItemsForThisFilter)	
			{	
				filterHasDataItems  = true;
				if(filterDataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE)
				{
					checkColumnsForDependentFilterTables(dependentTables, filterDataItem);
				}
			}
			if(!filterHasDataItems)
			{
				checkColumnsForDependentFilterTables(dependentTables, filterItem);
			}
		}
	}

	private void checkColumnsForDependentFilterTables(LinkedHashMap<DataSourceTable, ArrayList<SelectedItem>> dependentTables, BusinessItem item) throws MetadataException {
		List<QualifiedColumn> qualifiedColumnList = item.getResources(QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY);
		for (QualifiedColumn qualifiedColumn : qualifiedColumnList)
		{
			checkDataSource(dependentTables, qualifiedColumn.getDataSource());
		}
	}
    	
	/**
	 * An aggregate item is checked once for each control measure it is not identical to. With two
	 * or more control measures, a control measure's own table is therefore checked too;
	 * checkDataSource ignores the repeats.
	 */
	private void findDependentMeasureTables(LinkedHashMap<DataSourceTable, ArrayList<SelectedItem>> dependentTables, List<SelectedItem> originalSelectedItems) throws MetadataException {
		for(SelectedItem item : originalSelectedItems)
		{	
			if(item.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE)
			{
				for(SelectedItem controlMeasure : _controlMeasures)
				{
					if(controlMeasure != item)    //if we're looking at measures besides the control measures
					{
						DataSourceTable dataSourceTable = _associationStrategy.findDataSourceTable(item.getItem());
						checkDataSource(dependentTables, dataSourceTable);
					}
				}
			}
		}
	}

	/**
	 * Adds ds with an empty list only when it is neither one of _measureTables nor already a key,
	 * both tested by identity.
	 */
	private void checkDataSource(LinkedHashMap<DataSourceTable, ArrayList<SelectedItem>> dependentTables, DataSourceTable ds) throws MetadataException {
		boolean found = false;
		for(DataSourceTable thisUQueryDSTable : _measureTables)
		{
			if(thisUQueryDSTable == ds)
			{
				found = true;
				break;
			}
		}
		if(!found)
		{
			boolean redundant = false;
			for(DataSourceTable dependentTable : dependentTables.keySet())
			{
				if(dependentTable == ds)
				{
					redundant = true;
					break;
				}
			}
			if(!redundant)
			{
				ArrayList<SelectedItem> nonConformedDimensions = new ArrayList<SelectedItem>();
				dependentTables.put(ds, nonConformedDimensions);
			}
		}
	}

	/**
	 * Identity test, so an equal but distinct SelectedItem counts as not a control measure.
	 */
	private boolean itemIsNotAControlMeasure(SelectedItem item) 
	{
		for (SelectedItem controlMeasure : _controlMeasures)
			{
				if(controlMeasure == item)
					return false;
			}
		return true;
	}
    
    /**
     * Adds a reference to originalDataItem as a detail column, copying its label and taking the
     * result-set ID the strategy gives for this list number. A MetadataException is logged at
     * debug level and swallowed, and anything already added before the failure stays in the
     * selection.
     */
    private void generateNewDataItem(DataItem originalDataItem, DataSelection dataSelection) {
		DataItem dir;
		try {
			dir = dataSelection.newDataItemReference(originalDataItem);
			dir.setLabel(originalDataItem.getLabel());
			String UQueryResultSetID = _associationStrategy.getUqueryResultSetId(originalDataItem, _listNum);
			dir.setResultSetID(UQueryResultSetID);
			dir.setUsage(DataItemActionType.USAGE_DETAIL);
			dataSelection.addBusinessItem(dir);
			dataSelection.addResultItem(dir, Role.COLUMN);
		} catch (MetadataException e) {
			_logger.debug(e.getMessage(), e);
		}
	}
    
    /**
     * Used for a measure this query does not compute. Creates a new detail item whose expression
     * is the query string of the dot missing value, and exposes it through a reference that
     * carries the original item's label and the strategy's result-set ID for it.
     */
    private void generateNewMissingDataItem(DataSelection dataSelection, DataItem originalDataItem) {
		RootDataItem item;
		DataItem dir;
		try {
			item = dataSelection.newDataItem();
			item.setExpression(new ConstantExpression(MissingValues.toQueryString(MissingValues.Dot), 2));
			item.setLabel(originalDataItem.getLabel());
			item.setUsage(DataItemActionType.USAGE_DETAIL);
			dataSelection.addBusinessItem(item);
			dir = dataSelection.newDataItemReference(item);
			String UQueryResultSetID = _associationStrategy.getUqueryResultSetId(originalDataItem, _listNum);
			dir.setResultSetID(UQueryResultSetID);
			dataSelection.addBusinessItem(dir);
			dataSelection.addResultItem(dir, Role.COLUMN);
		} catch (MetadataException e) {
			_logger.debug(e.getMessage(), e);
		}
	}

    /**
     * Adds a detail item whose expression is the column itself, exposed through a reference whose
     * result-set ID is the column's SAS name, using role r. QualifiedColumn arguments also resolve
     * to this method. Failures are logged at debug level, as in the other builders.
     */
    private void generateNewDataItem(Column column, DataSelection dataSelection, Role r) {
		RootDataItem item;
		DataItem dir;
		try {
			item = dataSelection.newDataItem();
			item.setExpression(column);
			item.setUsage(DataItemActionType.USAGE_DETAIL);
			dataSelection.addBusinessItem(item);
			dir = dataSelection.newDataItemReference(item);
			dir.setResultSetID(column.getSasName());
			dataSelection.addBusinessItem(dir);
			dataSelection.addResultItem(dir, r);
		} catch (MetadataException e) {
			_logger.debug(e.getMessage(), e);
		}
	}

	}
