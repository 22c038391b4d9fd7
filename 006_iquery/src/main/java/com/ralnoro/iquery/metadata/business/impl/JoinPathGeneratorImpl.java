package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JoinPathGeneratorImpl implements JoinPathGenerator {

	private final BusinessQuery _businessQuery;
	
	private List<DataSource> _uniqueDataSourceList = null;
	private List<DataSource> _autoAddedDataSources = null;

	private List<List<DataSource>> _joinGroups = null;
	
	private static final Logger _logger = LogManager.getLogger(JoinPathGeneratorImpl.class);
	
	/**
	 * Constructor.
	 */
	public JoinPathGeneratorImpl(BusinessQuery businessQuery)
	{
		_businessQuery = businessQuery;
	}

	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<BusinessModelObject> generateJoinPath()
			throws MetadataException
	{
		// The cache exists only for this one call and is cleared even when generation throws.
		EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
		try
		{
			return generateJoinPath( effectiveObjectCache );
		}
		finally
		{
			effectiveObjectCache.clear();
		}
	}

	public List<BusinessModelObject> generateJoinPath( EffectiveObjectsCache effectiveObjectCache )
			throws MetadataException
	{
		List<FilterItem> filters = effectiveObjectCache.getEffectiveFilters( _businessQuery );

		return generateJoinPath( filters, effectiveObjectCache );
	}

	/**
	 * This contains the main logic to determine the join path, etc.
	 */
	public List<BusinessModelObject> generateJoinPath(Collection<? extends FilterItem> filters, EffectiveObjectsCache effectiveObjectCache)
		throws MetadataException
	{
		// Extract unique DataSources from the filters & query

		ArrayList<Join> joinImplInSelection = new ArrayList<>();

		_autoAddedDataSources = null;
		_uniqueDataSourceList = extractUniqueDataSources(filters, effectiveObjectCache);

		int size = _uniqueDataSourceList.size();

		// One table needs no join, so the result is that table itself rather than a list of joins.
		// Zero tables never reach here because extraction throws first.
		if (size == 1)
			return ListUtils.newList(_uniqueDataSourceList);
		
		// populate the defined join impl list 
		List<Join> joins = _businessQuery.getBusinessModel().getObjects(true, Join.class);

		if (_businessQuery instanceof ExplicitJoinPathSupport)
		{
			List<Join> explicitJoinPath = ( (ExplicitJoinPathSupport) _businessQuery ).getExplicitJoinPath();
			if ((explicitJoinPath != null) && (explicitJoinPath.size() > 0))
			{
				//reset the joins from the business query's explicit join path to the
				//the JoinPathGeneratorImpl's join path
				joinImplInSelection.addAll(explicitJoinPath );
				
				//remove the explicit path items from the joins list since they have already been added
				//to joinImplInSelection. Then add back the explicit joins to the list
				Iterator<Join> iterator2 = null;
				// Tables are compared by identity, and a join between the same two tables is
				// removed in either orientation. Only the explicit join then remains for that
				// pair.
				for (Join explicitJoin : explicitJoinPath) {

					DataSourceTable explicitLeft = explicitJoin.getLeftDataSource();
					DataSourceTable explicitRight = explicitJoin.getRightDataSource();
					
					iterator2 = joins.iterator();
					while (iterator2.hasNext()) {
						Join overallJoin = iterator2.next();
						DataSourceTable overallLeft = overallJoin.getLeftDataSource();
						DataSourceTable overallRight = overallJoin.getRightDataSource();
						if (((overallLeft==explicitLeft)&&(overallRight==explicitRight)) ||
								((overallLeft==explicitRight)&&(overallRight==explicitLeft))) {
							iterator2.remove();
						}
					}
				}
				// Explicit joins go back in at the front, so the join map built below holds them
				// for their table pairs.
				joins.addAll(0,explicitJoinPath);
			}
		}
		
		// Constructs a Map of Join Lists
		Map<DataSource, Map<DataSourceTable, Join>> joinTableList = constructJoinMapList(joins);
		
		// extract viable joinImplInSelection
		extractJoinInfoForSelectedDataSources(size, _uniqueDataSourceList, 
				joinTableList, joinImplInSelection);
		
		// constructs a Map List of Join Implementations
		// but only with tables that exist in the selection
		Map<DataSource, Map<DataSourceTable, Join>> searchJoinImplInSelection = constructJoinMapList(joinImplInSelection);

		// constructs a List of Lists of joinable DataSources.
		// In other words, the objects within any given List can be directly or indirectly joined.
		_joinGroups = constructJoinGroups(searchJoinImplInSelection, _uniqueDataSourceList);

		// More than one group means some selected tables are unconnected, so intermediate tables
		// and their joins must be found. There are always at least two groups here, which the
		// error message relies on.
		if (_joinGroups.size()!=1) {
			_autoAddedDataSources = autoJoin(_uniqueDataSourceList, _joinGroups,joinTableList,  joinImplInSelection);
		}

		// Auto-added tables are appended so that getUniqueDataSources reports them alongside the
		// selected ones.
		if (_autoAddedDataSources != null)
		{
			_uniqueDataSourceList.addAll(_autoAddedDataSources);
		}
		
		if (_logger.isDebugEnabled())
		{
			_logger.debug("joinTableList ...........="+joinTableList);
			_logger.debug("_uniqueDataSourceList ...="+_uniqueDataSourceList);
			
			//convert to string
			StringBuffer joinImplInSelectionString = new StringBuffer();
			for (Join join : joinImplInSelection) {
				joinImplInSelectionString.append(join.getJoinCondition().toString());
			}
			_logger.debug("_joinImplInSelection ....="+joinImplInSelectionString);
			_logger.debug("searchJoinImplInSelection="+searchJoinImplInSelection);		
			_logger.debug("joinGroups ..............="+_joinGroups);		
			_logger.debug("_uniqueDataSourceList ...="+_uniqueDataSourceList);
		}
		// A copy is returned, so callers cannot change the list built during generation.
		return new ArrayList<>(joinImplInSelection);
	}
	
	/**
	 * In a joinable DataSource list we have the potential to have multiple joinable
	 * paths between any two given DataSources.  We go through the set of DataSources
	 * that we know we need to join and pick these join implementations out from the 
	 * set of all the joins we know about.
	 * @param size
	 * @param uniqueDataSourceList
	 * @param joinTableList
	 * @param joinsInSelection
	 * 
	 */
	private void extractJoinInfoForSelectedDataSources(
			int size,
			List<DataSource> uniqueDataSourceList,
			Map<DataSource, Map<DataSourceTable, Join>> joinTableList,
			List<Join> joinsInSelection)
	{
		// Every unordered pair is tested once. Four tables give 4 * 3 / 2 = 6 pairs, and only
		// direct joins between selected tables are collected.
		for (int index = 0; index < size - 1; index++)
		{
			for (int index2 = index + 1; index2 < size; index2++)
			{
				 DataSource leftDataSource = uniqueDataSourceList.get(index);
				 DataSource rightDataSource = uniqueDataSourceList.get(index2);
				 Join join = null;
				
				 // the join may be keyed off either side, so we
				 // test for both cases and see if we have an entry
				
				Map<DataSourceTable, Join> leftBasedMatchingMap = joinTableList.get(leftDataSource);
				// The map holds both directions of every join, so the right-based lookup runs only
				// when the left table has no joins at all.
				if (leftBasedMatchingMap != null)
				{
					//	Since the map contains the left element check if there's an association
					//	with the right element.
					 join = leftBasedMatchingMap.get(rightDataSource);				
				}
				else
				{
					//	Otherwise check if the left element is keyed off of the right element.
					Map<DataSourceTable, Join> rightBasedMatchingMap = joinTableList.get(rightDataSource);
					if (rightBasedMatchingMap != null)
					{
						join = rightBasedMatchingMap.get(leftDataSource);				
					}
				}

				// Regardless which side we were keying off of, if we have a valid join
				// and it isn't already in the list then add it
				
				if ( (join != null) && (!joinsInSelection.contains(join)) )
					joinsInSelection.add(join);
			}
		}	
	}
	
	
	
	private List<DataSource> autoJoin(List<DataSource> uniqueDataSourceList, List<List<DataSource>> joinGroups,			
			Map<DataSource, Map<DataSourceTable, Join>> joinTableList, List<Join> joinImplInSelection) throws MetadataException
	{
		JoinAutoJoiner joinAutoJoiner = new JoinAutoJoiner();
		List<List<DataSource>> addedDataSources = joinAutoJoiner.findPathsForAllGroups(joinTableList, joinGroups);		

		List<DataSource> addTheseDataSources = new ArrayList<>();
		
		// if we can't find the path error out
		if (addedDataSources.size() == 0)
		{
			MessageFormatter msg = errormsgDataSourcesCanNotBeJoined(joinGroups);
			throw new MetadataException(msg);
		}
		
		// we built our paths, time to regenerate our joins for these
		// intermediate tables that we stick in to make the selected tables joinable
		for(List<DataSource> joinPath : addedDataSources ) 
		{
			int size = joinPath.size();
			// A path of n tables contributes n - 1 joins, one for each consecutive pair. Tables
			// already selected are not reported as auto-added, and each added table is recorded
			// once.
			for(int index = 0; index < size -1; index++) 
			{
				DataSource tempDataSource1 = joinPath.get(index);
				DataSource tempDataSource2 = joinPath.get(index+1);
				
				// keep track of these tables that we stuff in the paths
				if(!uniqueDataSourceList.contains( tempDataSource1 ) )
				{
					if (!addTheseDataSources.contains(tempDataSource1)) {
						addTheseDataSources.add(tempDataSource1);

					}
				}
				
				if(!uniqueDataSourceList.contains( tempDataSource2 ) )
				{
					if (!addTheseDataSources.contains(tempDataSource2)) {
						addTheseDataSources.add(tempDataSource2);
						
					}
				}				
				
				// look up the join between two consecutive tables of the path
				Map<DataSourceTable, Join> temp1 = joinTableList.get(tempDataSource1); 
				// The join is taken from the full join map, not only the selected one, because
				// intermediate tables were not part of the selection.
				Join tempJoin = temp1.get(tempDataSource2);
				
				if ( !joinImplInSelection.contains(tempJoin) )
				{
					joinImplInSelection.add(tempJoin);
				}
			}
		}
		return addTheseDataSources;
	}
	
	/**
	 * Builds the list of unique tables/DataSources used by the query.  This includes the
	 * explicit joins, the required data sources, the result items, the expressions contained
	 * within the filters and the sort order precedence items.
	 * 
	 * @param filters
	 * @param effectiveObjectCache
	 * @throws MetadataException
	 */
	private List<DataSource> extractUniqueDataSources( Collection<? extends FilterItem> filters, EffectiveObjectsCache effectiveObjectCache )
		throws MetadataException
	{
		List<QualifiedColumn> columnList = new ArrayList<>();

		// keep a list of the unique dataId / Table's that we encounter
		List<DataSource> uniqueDataSourceList = new ArrayList<>();

		if ( _businessQuery instanceof ExplicitJoinPathSupport )
		{
			List<Join> explicitJoinPath = ( (ExplicitJoinPathSupport) _businessQuery ).getExplicitJoinPath();
			if (explicitJoinPath!=null) {
				for (Join join : explicitJoinPath) {
					DataSourceTable left = join.getLeftDataSource();
					if (!uniqueDataSourceList.contains(left)) {
						uniqueDataSourceList.add(left);
					}
					DataSourceTable right = join.getRightDataSource();
					if (!uniqueDataSourceList.contains(right)) {
						uniqueDataSourceList.add(right);
					}
					// Columns referenced by the explicit join conditions also count as used
					// tables.
					List<QualifiedColumn> resources = join.getJoinCondition().getResources(QualifiedColumn.class, 65531); 
					columnList.addAll(resources);					
				}
			}
		}
		//Get required data sources - if multiple exist, use last one
		List<RequiredDataSources> requiredList = effectiveObjectCache.getEffectiveRequiredDataSources( _businessQuery );
		if (requiredList.size()>0) {
			RequiredDataSources rds = requiredList.get(requiredList.size()-1);
			List<DataSource> requiredDataSources = rds.getDataSources();
			for (DataSource dataSource : requiredDataSources)
			{
				if (!uniqueDataSourceList.contains(dataSource)) {
					uniqueDataSourceList.add(dataSource);
				}
			}
		}
		
		//process result objects
		ArrayList<DataItem> sortedDataItems = new ArrayList<>(effectiveObjectCache.getEffectiveResultItems( _businessQuery ));
		// Result items are sorted by label so that the order of collected tables does not depend
		// on the order of the result items.
		Collections.sort(sortedDataItems, sortByDataItemLabels);
		for (int index = 0; index<sortedDataItems.size(); index++) {
			DataItem dataItem = sortedDataItems.get(index);
			List<QualifiedColumn> resources = dataItem.getResources(QualifiedColumn.class, 65531);
			columnList.addAll(resources);	
		}

		// collect the columns referenced by the filter expressions
		
		if (filters != null)
		{
			// go through all filters
			for (FilterItem filter : filters)
			{
				if (filter != null)
				{
					ExpressionInterface expression = filter.getExpression();
					if (expression != null)
					{
						List<QualifiedColumn> resources = expression.getResources(QualifiedColumn.class, 65531);
						columnList.addAll(resources);
					}
				}
			}
		}

		// Tables are added in the order their columns were collected: explicit joins, required
		// sources, sorted result items, filters, then sort order. This order drives pair iteration
		// and group order later.
		for (QualifiedColumn qc : columnList)
		{
			DataSourceTable dataSource = qc.getDataSource();
			if (!uniqueDataSourceList.contains(dataSource))
			{
				uniqueDataSourceList.add( dataSource );
			}
		}
		
		_extractDataSourcesAndAddToList(uniqueDataSourceList, effectiveObjectCache.getEffectiveSortOrderPrecedence( _businessQuery ));

		// if no tables then throw exception -- doesn't make any sense
		if (uniqueDataSourceList.size() == 0)
		{
			MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("JoinGeneration.extractUniqueDataSources.NoDataSource.txt");
			Reason reason = new Reason(_businessQuery, Reason.REASON_NOT_USABLE_IN_QUERY,
					Reason.SUBREASON_NO_DATA_SOURCES_IN_QUERY, "JoinGeneration.extractUniqueDataSources.NoDataSource.txt");
			MetadataException e = new MetadataException(msg, Arrays.asList(new Reason[]{reason}));
			throw e;
		}

		return uniqueDataSourceList;
	}



	private void _extractDataSourcesAndAddToList(List<DataSource> uniqueListToUpdate, List<? extends BusinessItem> items)
			throws MetadataException
	{
		if (items != null)
		{
			for (BusinessItem bmi : items)
			{
				List<QualifiedColumn> columns = bmi.getResources(
						QualifiedColumn.class, 65531);

				for (QualifiedColumn column : columns)
				{
					DataSource dataSource = column.getDataSource();
					if (!uniqueListToUpdate.contains(dataSource))
					{
						uniqueListToUpdate.add(dataSource);
					}
				}
			}
		}
	}
	
	private final Comparator<DataItem> sortByDataItemLabels = new Comparator<DataItem>()
	{
		@Override
		public int compare(DataItem item1, DataItem item2)
		{
			String label1 = item1.getLabel();
			String label2 = item2.getLabel();
			// Null labels sort before all others, and two null labels compare equal.
			if(label1 == null && label2 == null)
				return 0;
			if(label1 == null)
				return -1;
			if(label2 == null)
				return 1;
			return label1.compareTo(label2);
		}
	};

	/**
	 * Go through the list of joins and create a map of
	 *  'table -> (other table -> Join)' pairs.
	 *  The 'table' side cannot be duplicated -- and is the single UNIQUE key for an element
	 *  in the map.
	 * 
	 * The inner map holds the joins for this particular table, keyed by the table on the
	 * other side of the join.
	 *           
	 * Note: This map is bi-directional. That is if there is a join from X to Y we will add the
	 * 			inverse from Y to X also.
	 *           
	 * @return
	 */ 
	private Map<DataSource, Map<DataSourceTable, Join>> constructJoinMapList( List<Join> joinList )
	{
		Map<DataSource, Map<DataSourceTable, Join>> joinMap = new LinkedHashMap<>();
	
		/*
		 * Compose list of a dataSource for all possible combination, right and left
		 * to another dataSource,
		 * 	 Example:  
		 *	 Right  Left
		 *     A      B
		 *     A      C
		 *     B      A    ----- Same join as A, B
		 *     B      C
		 *     C      A    ----- Same join as A, C
		 *     C      B    ----- Same join as B, C
		 */
		Map<DataSourceTable, Join> listOfJoinImpl = null;
		DataSource dataSource = null;
		for (Join join : joinList) {
			//do left
			dataSource = join.getLeftDataSource();
			if (!joinMap.containsKey(dataSource)) {
				listOfJoinImpl = new LinkedHashMap<>();
			}
			else {
				// A later join for the same pair of tables replaces the earlier one in the inner
				// map. LinkedHashMap keeps the first-seen order of tables.
				listOfJoinImpl = (LinkedHashMap) joinMap.get(dataSource);
			}
			listOfJoinImpl.put(join.getRightDataSource(),join);
			joinMap.put(dataSource,listOfJoinImpl);

			//do right
			dataSource = join.getRightDataSource();
			if (!joinMap.containsKey(dataSource)) {
				listOfJoinImpl = new LinkedHashMap<>();
			}
			else {
				listOfJoinImpl = (LinkedHashMap) joinMap.get(dataSource);
			}
			listOfJoinImpl.put(join.getLeftDataSource(),join);
			joinMap.put(dataSource,listOfJoinImpl);
		}
		
		return joinMap;
	}
	
	/**
	 * Go through all the tables that need to be joined and assign them to a group of join.
	 * 
	 * Constructs a List of Lists of joinable objects (the objects within any list element can be
	 * directly or indirectly joined).  
	 * 
	 * The join groups list contains groups of tables,<br/>
	 * i.e. tables in the group can be directly, or indirectly be joined to any of the other elements
	 * within the list.
	 * The only way that two tables can not be joined is that they fall into separate lists.
	 * 
	 * Iterate through all possible combinations of tables using the 'selectedJoinImpl' map,
	 * adding tables to the join groups in such a manner that it is consistent with defined data.
	 * 
	 * Example: "X, Y, Z"
	 *   The joins are:
	 *         X -> Y,Z
	 *         Y -> X,Z
	 *         Z -> X,Y
	 *     joinable List = [[X,Y,Z]]  ---- all joinable
	 *  
	 * Example: "X, Y, M, N".  X -> Y,  M -> N
	 *     joinable List = [[X,Y],
	 *                      [M,N]]
	 *   
	 * @param selectedJoinImpl
	 * @param uniqueDataSourceList
	 * @return
	 */
	private List<List<DataSource>> constructJoinGroups( Map<DataSource, Map<DataSourceTable, Join>> selectedJoinImpl, List<DataSource> uniqueDataSourceList) 
	{	
		List<List<DataSource>> joinGroups = new ArrayList<>();	
		int size = uniqueDataSourceList.size();
		
		List<DataSource> tempLeftList = null;
		List<DataSource> tempRightList = null;
		
		// Groups are merged pair by pair in list order. For X, Y, M, N with joins X-Y and M-N the
		// result is [[X, Y], [M, N]]. With a single table the loop body never runs and no group is
		// built.
		for (int index = 0; index < size - 1; index++)
		{
			for (int index2 = index + 1; index2 < size; index2++)
			{
				DataSource leftDataSource = uniqueDataSourceList.get(index);
				DataSource rightDataSource = uniqueDataSourceList.get(index2);
				
				// every possible combination exists in here, if not already there
				addToJoinGroups(joinGroups, leftDataSource);
				addToJoinGroups(joinGroups, rightDataSource);

				// if combination shows up, then put them in the same list
				// already in the same list or combine these groups together
				if (selectedJoinImpl.containsKey(leftDataSource))
				{
					Map<DataSourceTable, Join> temp1 = selectedJoinImpl.get(leftDataSource);
					if (temp1.containsKey(rightDataSource))
					{					
						tempLeftList = checkForJoinGroup(joinGroups, leftDataSource);
						tempRightList = checkForJoinGroup(joinGroups, rightDataSource);
		
						// if this happens the two elements are already in the same join group
						if ( ! tempLeftList.equals(tempRightList) )
						{
							// otherwise, combine all right list elements with the left list elements
							// and then destroy the index of the right group
							for (DataSource tempDataSource : tempRightList)
							{
								tempLeftList.add(tempDataSource);
							}
												
							// The right group is emptied before removal, and every other group
							// holds at least one table, so remove() can only match this emptied
							// list.
							tempRightList.clear();
							
							// remove this group from the master joinable Groups list
							joinGroups.remove(tempRightList);					
						}
					}
				}
			}
		}
	
		return joinGroups;
	}


	private List<DataSource> checkForJoinGroup(List<List<DataSource>> joinGroups, DataSource ds)
	{
		// remember the join groups is a list containing a list
		for (List<DataSource> joinGroup : joinGroups)
		{
			if (joinGroup.contains(ds))
			{
				return joinGroup;
			}
		}
		return null;
	}

	private void addToJoinGroups(List<List<DataSource>> joinGroups, DataSource ds)
	{
		List<DataSource> jgroup = null;
		// A table is placed in a new singleton group only when no existing group holds it.
		jgroup = checkForJoinGroup(joinGroups, ds);
		if(jgroup == null)
		{		
			jgroup = new ArrayList<>();
			jgroup.add(ds);
			joinGroups.add(jgroup);
		}
	}




	
	
	private MessageFormatter errormsgDataSourcesCanNotBeJoined(List<List<DataSource>> joinGroups)
	  throws MetadataException
	{
		// Callers must pass at least two groups, and only the first two are described.
		List<DataSource> listJoinGroupOne = joinGroups.get(0);
		List<DataSource> listJoinGroupTwo = joinGroups.get(1);
		
		MessageFormatter msg = null;
		
		//Build the table label lists of the first two groups; if a data source is not a table, report that instead
		List<String> tableList1 = new ArrayList<>();
		List<String> tableList2 = new ArrayList<>();

		for (DataSource dataSource : listJoinGroupOne)
		{
			// A data source that is not a table stops label collection and replaces the whole
			// message. When this happens in the first group, the second group is not examined.
			if (!(dataSource instanceof DataSourceTable))
			{
				msg = IQMetadataResourceBundle.getMessageFormatter("JoinGeneration.errormsgDataSourcesCanNotBeJoined.NotATable.fmt.txt", dataSource);
				break;
			}
			DataSourceTable tempTable = (DataSourceTable)dataSource;
			String tempTableName = tempTable.getLabel();
			tableList1.add(tempTableName);
		}

		if (msg == null)
		{
			for (DataSource dataSource : listJoinGroupTwo)
			{
				if (!(dataSource instanceof DataSourceTable))
				{
					msg = IQMetadataResourceBundle.getMessageFormatter("JoinGeneration.errormsgDataSourcesCanNotBeJoined.NotATable.fmt.txt", dataSource);
					break;
				}
				DataSourceTable tempTable = (DataSourceTable)dataSource;
				String tempTableName = tempTable.getLabel();
				tableList2.add(tempTableName);
			}
		}

		if (msg == null)
		{
			msg = IQMetadataResourceBundle.getMessageFormatter("JoinGeneration.errormsgDataSourcesCanNotBeJoined.NoJoinBetweenLists.fmt.txt", 
					new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, tableList1.toArray()),
					new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, tableList2.toArray()));
		}

		return msg;		

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DataSource> getAutoAddedDataSources()
	{
		if (_autoAddedDataSources == null)
		{
			return new ArrayList<>();
		}
		// The getters reflect the most recent generateJoinPath call. Before any call they return
		// empty lists.
		return new ArrayList<>(_autoAddedDataSources);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DataSource> getUniqueDataSources()
		throws MetadataException
	{
		if (_uniqueDataSourceList == null)
		{
			return new ArrayList<>();
		}
		return new ArrayList<>(_uniqueDataSourceList);
	}
	
	@Override
	public List<List<DataSource>> getJoinGroups()
		throws MetadataException
	{
		// Unlike the other getters, this returns the internal list itself rather than a copy.
		if (_joinGroups == null)
		{
			_joinGroups = new ArrayList<>();
		}
		return _joinGroups;
	}
}
