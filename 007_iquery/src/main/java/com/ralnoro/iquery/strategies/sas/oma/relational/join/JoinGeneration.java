package com.ralnoro.iquery.strategies.sas.oma.relational.join;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinBehavior;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Utility class in charge of generating the join path from the result
 * items that are part of a DataSelection object.  
 *
 */
public class JoinGeneration implements JoinGenerationInterface {
    private DataSelection _dataSelection;
    /**
     * LinkedHashMap keeps the order in which names were assigned.
     */
    private Map _correlationMap = new LinkedHashMap();

    /** Tables that share the correlation name of another table (see addDuplicateCorrelatedTable). */
    private Map<DataSourceTable, String> _duplicateCorrelationMap = new LinkedHashMap<DataSourceTable, String>();

    /** The data sources to join, or null to join the effective data sources of the selection. */
    private List<DataSource> _uniqueDataSourceList;

    /** The processor of the selection, created for it when none is set. */
    private DataSelectionProcessorAbstract _dataSelectionProcessor;
    
    public JoinGeneration() {
        super();
    }
    
    public void setDataSelection(DataSelection dataSelection) {
    	_dataSelection = dataSelection;
        // The map must be cleared because setCorrelationName rejects names already in use. Without
        // this, a second selection would fail on "table0".
        _correlationMap.clear();
        _duplicateCorrelationMap.clear();
    }
    
    public List generateJoinPath() 
    	throws GenerationException, MetadataException {
		List uniqueDataSourceList = null;
		List copyOfJoinPathList = null;
		uniqueDataSourceList = (_uniqueDataSourceList != null) ? _uniqueDataSourceList
			: getDataSelectionProcessor().getEffectiveDataSources(getDataSelection());
		
//		assign correlation names to the table data sources
		_assignCorrelationNames(uniqueDataSourceList);
		// A single data source returns a copy of the data source list instead of joins (the
		// filter-set generation replaces its table there). Correlation names are still assigned first.
		if (uniqueDataSourceList.size() == 1) {                
			return new ArrayList(uniqueDataSourceList);
		} else {
			List joinImplInSelection = null;
            try {
                joinImplInSelection = getDataSelection().getEffectiveJoinPath();
            } catch(UnsupportedOperationException e) {
                // no effective join path available; continue with no joins
                joinImplInSelection = new ArrayList(); 
            }
			// Types and sides are changed on these clones rather than on the selection's Join
			// objects.
			copyOfJoinPathList = _copyCloneJoins(joinImplInSelection);
			if (Logger.isDebugEnabled(this)) {
				StringBuffer buf = new StringBuffer();
				for (Iterator it = copyOfJoinPathList.iterator(); it.hasNext();) {
					Join join = (Join)it.next();
					buf.append(join.getJoinCondition().toString());
				}
				Logger.debug("_uniqueDataSourceList ...="
							 + uniqueDataSourceList, this);
				Logger.debug("_joinImplInSelection ....=" + buf, this);				
				Logger.debug("_uniqueDataSourceList ...="
							 + uniqueDataSourceList, this);
			}
		}
		// The order matters. Arranging comes first so the "earlier join" checks in
		// _assignJoinTypes and _checkForJoinSwitch see a connected sequence. Behavior-based types
		// are set before _assignJoinTypes adjusts them, and the switch runs last on the final
		// types.
		_arrangeJoins(copyOfJoinPathList);
		Map mapJoinBehavior = _extractJoinBehavior();

		_assignJoinTypeBasedOnJoinBehavior(copyOfJoinPathList, mapJoinBehavior);
		_assignJoinTypes(copyOfJoinPathList);

		_checkForJoinSwitch(copyOfJoinPathList);
		return copyOfJoinPathList;
    }
    
	/*
	 * Get the result items and sort them based on the item label
	 */
	private List getResultItems() {
		// This sorts the returned list in place so the behavior map's insertion order follows item
		// labels. Every label must be non-null for the comparison.
		List resultItemsToUse = getDataSelection().getEffectiveResultItems();
		
		// Sort the list by selection item label
		Collections.sort(resultItemsToUse, new Comparator() {
			public int compare(Object item1, Object item2) {
				DataItem	item1A = (DataItem)item1;
				DataItem	item2A = (DataItem)item2;
				return item1A.getLabel().compareTo(item2A.getLabel());
			}
		});
		return resultItemsToUse;
	}
    
	private List _copyCloneJoins(List original) throws GenerationException {
		List copy = new ArrayList();
		try {
			for (int i = 0; i < original.size(); i++) {
				Join join = (Join) original.get(i);
				Join joinCopy = (Join) join.clone();
				copy.add(joinCopy);
			}
		} catch (CloneNotSupportedException e) {
			// A join that cannot be cloned aborts generation.
			throw new GenerationException(e,null);
		}
		return copy;
	}

	/**
	 * Returns a map where the key is the data source (physical table) and the
	 * value is the join behavior for it.
	 * 
	 * @return map of data source tables to join behavior
	 * @throws MetadataException
	 * @throws GenerationException
	 */
	private Map _extractJoinBehavior() 
		throws MetadataException, GenerationException {
		Map map = new LinkedHashMap();
		JoinBehavior joinBehavior = null;
		
		List resultItemsToUse = getResultItems();
		for (int columnIndex = 0; columnIndex < resultItemsToUse.size(); columnIndex++) {
			DataItem resultItem = (DataItem) resultItemsToUse.get(columnIndex);
			if (resultItem.isActionSupported(DataItemActionType.OTHER_ALL_ROWS_INCLUDED))
				joinBehavior = JoinBehavior.ALL;
			else
				joinBehavior = JoinBehavior.MATCHING;
			
			List qualifiedColumns = 
				resultItem.getExpression().getResources(QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY);

			for (ListIterator liter = qualifiedColumns.listIterator(); liter.hasNext();) {
				Column column = (Column)liter.next();
				Table table = column.getOwningTable();
				if (table instanceof DataSourceTable) {
					DataSourceTable dataSourceTable = (DataSourceTable)table;
					// ALL takes precedence: MATCHING never overwrites a table already marked ALL,
					// but ALL replaces MATCHING. For example, if items labelled "a" (MATCHING) and
					// "b" (ALL) both use table T, T ends as ALL.
					if (map.containsKey(dataSourceTable)) {
						if (!map.get(dataSourceTable).equals(joinBehavior))
							if (joinBehavior.equals(JoinBehavior.ALL))
								map.put(dataSourceTable, joinBehavior);
					} else {
						map.put(dataSourceTable, joinBehavior);
					} 
				} else {
					// Any column whose owning table is not a DataSourceTable stops generation.
					throw new GenerationException(IQDataServicesResourceBundle.getStringResource("JoinGeneration._extractJoinBehavior.UnsupportedData.txt"));
				}
			}
		}		
		return map;
	}
	
	/**
	 * Sets the type of each join from the join behavior of its left and
	 * right tables (tables without a behavior count as matching).
	 * 
	 * @param aList
	 * @param joinBehavior
	 * @throws GenerationException
	 */
	private void _assignJoinTypeBasedOnJoinBehavior(List aList, Map joinBehavior) 
		throws GenerationException {
		DataSourceTable	leftTable = null;
		DataSourceTable	rightTable = null;
		Join			join = null;
		JoinType		joinType = null;
		
		for (ListIterator liter = aList.listIterator(); liter.hasNext();) {
			join = (Join) liter.next();
			
			leftTable = join.getLeftDataSource();
			rightTable = join.getRightDataSource();
			
			JoinBehavior leftTableBehavior = null;
			JoinBehavior rightTableBehavior = null;
			
			// Tables that no result item references default to MATCHING.
			if (joinBehavior.containsKey(leftTable)) {
				leftTableBehavior = (JoinBehavior)joinBehavior.get(leftTable);
			} else {
				leftTableBehavior = JoinBehavior.MATCHING;
			}
			
			if (joinBehavior.containsKey(rightTable)) {
				rightTableBehavior = (JoinBehavior)joinBehavior.get(rightTable);
			} else {
				rightTableBehavior = JoinBehavior.MATCHING;
			}
			
			// All four combinations are covered, so joinType is always set. The side marked ALL
			// keeps its unmatched rows: MATCHING/ALL gives RIGHT, and ALL/MATCHING gives LEFT.
			if (leftTableBehavior.equals(JoinBehavior.MATCHING) && 
				rightTableBehavior.equals(JoinBehavior.MATCHING)) {
				joinType = JoinType.INNER;
			} else if (leftTableBehavior.equals(JoinBehavior.MATCHING) &&
					rightTableBehavior.equals(JoinBehavior.ALL)) {
				joinType = JoinType.RIGHT;
			} else if (leftTableBehavior.equals(JoinBehavior.ALL) &&
					rightTableBehavior.equals(JoinBehavior.MATCHING)) {
				joinType = JoinType.LEFT;
			}  else if (leftTableBehavior.equals(JoinBehavior.ALL) &&
					rightTableBehavior.equals(JoinBehavior.ALL)) {
				joinType = JoinType.FULL;
			}
			join.setType(joinType);
		}
	}
	
	/**
	 * Checks whether a join switch is required: when a join's left table has
	 * not appeared in an earlier join, a LEFT or RIGHT join gets its data
	 * sources swapped and its type reversed.
	 * 
	 * @param aCopyJoinPath
	 * @throws GenerationException
	 */
	private void _checkForJoinSwitch(List aCopyJoinPath) 
		throws GenerationException {
		
		// get all of the tables represented in the join path
		List		uniqueTables = new ArrayList();

		for (int ii = 0; ii < aCopyJoinPath.size(); ii++) {
			Join tmp = (Join) aCopyJoinPath.get(ii);
			DataSourceTable		left = tmp.getLeftDataSource();
			DataSourceTable		right = tmp.getRightDataSource();
			
			// check for a join switch required
			if (ii > 0) {
				// The first join is never switched. When the left table is new but the right one
				// was already joined, the two sides swap so the joined table comes first. LEFT and
				// RIGHT are flipped so the same table keeps its unmatched rows; for example, B
				// LEFT C becomes C RIGHT B. INNER and FULL are left as they are.
				if (!uniqueTables.contains(left)) {
					// if the TYPE is RIGHT or LEFT we need to switch left and right 
					// data sources and switch the join type.
					JoinType	type = tmp.getType();
					if (type.equals(JoinType.LEFT)) {
						tmp.setType(JoinType.RIGHT);
						DataSourceTable temp = tmp.getRightDataSource();
						tmp.setRightDataSource(tmp.getLeftDataSource());
						tmp.setLeftDataSource(temp);
					} else if (type.equals(JoinType.RIGHT)) {
						tmp.setType(JoinType.LEFT);
						DataSourceTable temp = tmp.getRightDataSource();
						tmp.setRightDataSource(tmp.getLeftDataSource());
						tmp.setLeftDataSource(temp);
					}
				}
			}
			uniqueTables.add(left);
			uniqueTables.add(right);
		}
	}
	

	/**
	 * Sets the join's type to the requested join type, or to a fallback type
	 * when the requested one is not allowed for the join.
	 * 
	 * @param joinType
	 * @param join
	 * @throws GenerationException
	 */
	private void _setJoinType(JoinType joinType, Join join) 
		throws GenerationException {
		// if the given joinType is not allowed we will apply the JoinType and
		// set that in the join.
		JoinTypeList typeListOrig = join.getAllowedTypes();
		if (!_isJoinTypeAllowed(joinType, join)) {
			// An empty allowed list always fails. A single allowed type is used whatever was
			// requested. Otherwise the fallbacks are tried in a fixed order for each requested
			// type.
			if (typeListOrig.size() < 1) {
				throw new GenerationException(IQDataServicesResourceBundle
						.getMessageString("JoinGeneration._setJoinType.JoinNotAllowed.fmt.txt",
								new Object[] {
									join
								}
							)
						);
			// a single allowed type is used as is
			} else if (typeListOrig.size() == 1) {
				joinType = typeListOrig.firstElement();
			} else {
				// check each fallback type by hand
				if (joinType.equals(JoinType.FULL)) {
					if (_isJoinTypeAllowed(JoinType.LEFT, join))
						joinType = JoinType.LEFT;
					else if (_isJoinTypeAllowed(JoinType.RIGHT, join))
						joinType = JoinType.RIGHT;
					else if (_isJoinTypeAllowed(JoinType.INNER, join))
						joinType = JoinType.INNER;
					else if (_isJoinTypeAllowed(JoinType.CROSS, join))
						joinType = JoinType.CROSS;
					else {
						throw new GenerationException(IQDataServicesResourceBundle
								.getMessageString("JoinGeneration._setJoinType.FullNotAllowed.fmt.txt", new Object[] {join}));
					}
				} else if (joinType.equals(JoinType.LEFT) || 
						   joinType.equals(JoinType.RIGHT)) {
					if (_isJoinTypeAllowed(JoinType.FULL, join))
						joinType = JoinType.FULL;
					else if (_isJoinTypeAllowed(JoinType.INNER, join))
						joinType = JoinType.INNER;
					else if (_isJoinTypeAllowed(JoinType.CROSS, join))
						joinType = JoinType.CROSS;
					else {
						throw new GenerationException(IQDataServicesResourceBundle
								.getMessageString("JoinGeneration._setJoinType.OuterNotAllowed.fmt.txt", new Object[] {join}));
					}					
				} else if (joinType.equals(JoinType.INNER)) {
					if (_isJoinTypeAllowed(JoinType.LEFT, join))
						joinType = JoinType.LEFT;
					else if (_isJoinTypeAllowed(JoinType.RIGHT, join))
						joinType = JoinType.RIGHT;
					else if (_isJoinTypeAllowed(JoinType.FULL, join))
						joinType = JoinType.FULL;
					else if (_isJoinTypeAllowed(JoinType.CROSS, join))
						joinType = JoinType.CROSS;
					else {
						throw new GenerationException(IQDataServicesResourceBundle
								.getMessageString("JoinGeneration._setJoinType.InnerNotAllowed.fmt.txt", new Object[] {join}));
					}										
				}
			}
		}
		join.setType(joinType);
	}
	
	/**
	 * Assumes the list is properly arranged and all of the join behavior has been
	 * accounted for.
	 *  
	 * @param mJoins
	 * @throws GenerationException
	 */
	private void _assignJoinTypes(List mJoins) throws GenerationException {
		// Once an outer join appears, a later INNER join becomes LEFT so rows already kept by the
		// earlier outer join survive. It becomes FULL if another outer join still follows. For
		// example, behavior types [INNER, LEFT] end as [RIGHT, LEFT].
		boolean nonInnerHappened = false;
		int size = mJoins.size();
		for (int ii = 0; ii < size; ii++) {
			Join join = (Join) mJoins.get(ii);
			JoinType joinType = join.getType();
			JoinType chosenType = joinType;
			// whether any following join is an outer join
			boolean anyFullOuterJoins = _anyFollowingHasAll(mJoins, ii);
			if (joinType.equals(JoinType.INNER)) {
				if (nonInnerHappened) {
					chosenType = JoinType.LEFT;
					if (anyFullOuterJoins) {	
						chosenType = JoinType.FULL;
					} 
				} else if (anyFullOuterJoins) {
					chosenType = JoinType.RIGHT;
					nonInnerHappened = true;
				}
			} else if (joinType.equals(JoinType.LEFT)) {
				// non-inner from now on
				if (anyFullOuterJoins) {
					chosenType = JoinType.FULL;					
				} 
				nonInnerHappened = true;
			} else if (joinType.equals(JoinType.RIGHT)) {
				if (nonInnerHappened) {
					chosenType = JoinType.FULL;
				} else {
					// non-inner from now on
					nonInnerHappened = true;
				}
			} else if (joinType.equals(JoinType.FULL)) {
				nonInnerHappened = true;
			}
			_setJoinType(chosenType, join);
		}
	}
	
	/**
	 * Returns true if any join after currentIndex is FULL, LEFT or RIGHT. The join at currentIndex
	 * itself is not counted.
	 */
	private boolean _anyFollowingHasAll(List mJoins, int currentIndex) {
		boolean fullJoinLeft = false;
		for (int ii = currentIndex + 1; ii < mJoins.size(); ii++) {
			Join tmpJoin = (Join) mJoins.get(ii);
			JoinType tmpType = tmpJoin.getType();
			if (tmpType.equals(JoinType.FULL) || 
				tmpType.equals(JoinType.LEFT) || 
				tmpType.equals(JoinType.RIGHT)) {
				fullJoinLeft = true;
				break;
			}
		}		
		return fullJoinLeft;
	}
	
	private boolean _isJoinTypeAllowed(JoinType joinType, Join join) {
		boolean allowed = false;
		JoinTypeList allowedJoins = join.getAllowedTypes();
		if (joinType.equals(JoinType.LEFT)) {
			allowed = allowedJoins.contains(JoinType.LEFT) ? true : false;
		} else if (joinType.equals(JoinType.RIGHT)) {
			allowed = allowedJoins.contains(JoinType.RIGHT) ? true : false;
		} else {
			allowed = allowedJoins.contains(joinType);
		}
		return allowed;
	}

    /**
     * Returns null for a table with no assigned name.
     */
    public String getCorrelationName(Table dataSource) {
    	return (String) _correlationMap.get(dataSource);
    }
    
    public void setCorrelationName(Table dataSource, String correlationName)
    	throws GenerationException {
        // The check is on names, not tables. A table given a new unused name replaces its old one,
        // but a name held by any table throws.
        if  (_correlationMap.containsValue(correlationName))
            throw new GenerationException(IQDataServicesResourceBundle.getMessageString("JoinGeneration.setCorrelationName.NameInUse.fmt.txt", new Object[] {correlationName}));
        _correlationMap.put(dataSource, correlationName);
    }
   
    /**
     * Sets a temporary correlation name for each table data source
     * 
     * @param dataSources
     */
    protected void _assignCorrelationNames(List dataSources) 
    	throws GenerationException {
		for (int i = 0; i < dataSources.size(); i++) {
			DataSource dataSource = (DataSource) dataSources.get(i);
			// The index counts every data source, so non-table sources leave gaps. For example,
			// [table, other, table] gives table0 and table2.
			if (dataSource instanceof DataSourceTable)
				setCorrelationName((DataSourceTable) dataSource,
									"table" + i);
		}
    }
    
    /**
     * Orders the joins so that each join shares a table with an earlier one;
     * joins that share no table with the earlier joins are moved to the end
     * of the list.
     * @param aList
     */
    private void _arrangeJoins(List aList) {
    	ArrayList tableNames = new ArrayList();
    	int size = aList.size();
    	int moved = 0;
    	// The bound stops before the last join, and a join that shares no table with those before
    	// it is moved to the end. After the move, ii is stepped back so the join that slid into
    	// slot ii is examined next.
    	for (int ii = 0; ii < size - 1; ii++) {
    		Join tmp = (Join) aList.get(ii);
    		DataSourceTable left = tmp.getLeftDataSource();
    		DataSourceTable right = tmp.getRightDataSource();
    		if (ii == 0) {
    			tableNames.add(left);
    			tableNames.add(right);
    		} else {
    			if (tableNames.contains(left) || tableNames.contains(right)) {
    				if (!tableNames.contains(left))
    					tableNames.add(left);
    				if (!tableNames.contains(right))
    					tableNames.add(right);
    				moved = 0;
    				continue;
    			} else {
    				if (moved >= size - ii)
    					break;
    				// remove this entry and add to end of list and reset counter
    				aList.add((Join) aList.remove(ii));
    				moved++;
    				ii--;
    			}
    		}
    	}
    }
    
    /**
     * This returns the live map, so changes made by callers affect later lookups.
     */
    public Map getCorrelationMap() {
        return _correlationMap;
    }

    /**
     * The next setDataSelection clears the map given here.
     */
    public void setCorrelationMap(Map map) {
        _correlationMap = map;
    }
    
    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    public void setUniqueDataSourceList(List<DataSource> dataSources) {
        _uniqueDataSourceList = dataSources;
    }

    public String getCorrelatedTableName(DataSourceTable table) {
        String name = getCorrelationName(table);
        return (name != null) ? name : _duplicateCorrelationMap.get(table);
    }

    public void addDuplicateCorrelatedTable(DataSourceTable table, String correlationName) {
        _duplicateCorrelationMap.put(table, correlationName);
    }

    public void setDataSelectionProcessor(DataSelectionProcessorAbstract dataSelectionProcessor) {
        _dataSelectionProcessor = dataSelectionProcessor;
    }

    /**
     * Returns the processor set, or a relational processor of the data selection created on first
     * use.
     */
    public DataSelectionProcessorAbstract getDataSelectionProcessor() {
        if (_dataSelectionProcessor == null) {
            _dataSelectionProcessor = new RelationalDataSelectionProcessor(_dataSelection);
        }
        return _dataSelectionProcessor;
    }
}
