/*
 * Derives candidate joins from the unique and foreign keys registered for each data source table.
 * addTableAndKeys stores each table's key lists in a map, and getPotentialJoins reads them back.
 * It pairs every unique key with the foreign keys that reference it, and every foreign key with
 * its referenced unique key. Each pair becomes one INNER join whose condition ANDs an equality per
 * column pair. A filter level decides whether joins already in the business model suppress new
 * ones; getPotentialJoins passes the level that suppresses nothing.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ForeignKey;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinRelationshipType;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.KeyRelationships;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.UniqueKey;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class KeyRelationshipsImpl extends IQObjectConvenience implements KeyRelationships
{
	/**
	 * Maps a table to a two-element array: index 0 holds its unique-key list and index 1 its
	 * foreign-key list. Calling addTableAndKeys again for the same table replaces the earlier
	 * pair.
	 */
	private HashMap dataSourceTablesKeys = new HashMap();

	/**
	 * Filter levels read by isJoinAlreadyInBusinessModel: NONE never consults the model, TABLES
	 * matches on the two tables alone, and TABLES_COLUMNS also compares key column names.
	 */
	private static final int FILTER_JOINS_NONE = 0;
	private static final int FILTER_JOINS_BASED_ON_TABLES = 1;
	private static final int FILTER_JOINS_BASED_ON_TABLES_COLUMNS = 2;

	KeyRelationshipsImpl()
	{
		super();
	}

	public void addTableAndKeys(DataSourceTable dataSourceTable, List uniqueKeys, List foreignKeys) throws MetadataException
	{
		Object[] keys = {uniqueKeys, foreignKeys};
		dataSourceTablesKeys.put(dataSourceTable, keys);
	}

	public List getPotentialJoins(DataSourceTable datasourceTable) throws MetadataException
	{
		// With FILTER_JOINS_NONE every key pair yields a join, even when the business model
		// already joins those tables.
		return getJoinsForDataSource(datasourceTable, FILTER_JOINS_NONE);
	}

	private List getJoinsForDataSource(DataSourceTable dsTable, int filterLevel) throws MetadataException
	{
		List joins = newList();

		BusinessModel businessModel = dsTable.getBusinessModel();
		Object[] keys = (Object[]) dataSourceTablesKeys.get(dsTable);
		// A table never registered through addTableAndKeys yields an empty list rather than an
		// error.
		if (keys != null) {
			List uniqueKeys = (List) keys[0];
			List foreignKeys = (List) keys[1];
			// For this table's unique keys, each referencing foreign key gives a join with this
			// table on the left. For its foreign keys, the referenced unique key's table is on the
			// left and this table on the right.
			for (Iterator i = uniqueKeys.iterator(); i.hasNext(); ) {
				UniqueKey uniqueKey = (UniqueKey) i.next();
				joins.addAll(getUniqueKeyJoins(uniqueKey, businessModel, filterLevel));
			}
			for (Iterator i = foreignKeys.iterator(); i.hasNext(); ) {
				ForeignKey foreignKey = (ForeignKey) i.next();
				joins.addAll(getForeignKeyJoins(foreignKey.getUniqueKey(), foreignKey, businessModel, filterLevel));
			}
		}
		return joins;
	}

	private List getUniqueKeyJoins(UniqueKey uniqueKey, BusinessModel businessModel, int filterLevel)
			throws MetadataException
	{
		List joins = newList();

		// A null unique key contributes no joins.
		if (uniqueKey != null) {
			for (Iterator i = uniqueKey.getForeignKeys().iterator(); i.hasNext();) {
				ForeignKey foreignKey = (ForeignKey) i.next();
				joins.addAll(getForeignKeyJoins(uniqueKey, foreignKey, businessModel, filterLevel));
			}
		}

		return joins;
	}

	private List getForeignKeyJoins(UniqueKey uniqueKey, ForeignKey foreignKey, BusinessModel businessModel, int filterLevel)
			throws MetadataException
	{
		List joins = newList();

		//convert pair of key to a list of qualified columns
		List listKeyPair = foreignKey.getColumnPairs();
		List leftColumns = newList();
		List rightColumns = newList();
		// Each pair is a two-element array: element 0 goes to the left list, matched with the
		// unique key's table, and element 1 to the right. Splitting pair by pair keeps both lists
		// the same length and aligned by index, which buildJoin relies on when it walks them in
		// step.
		for (Iterator i = listKeyPair.iterator(); i.hasNext(); ) {
			QualifiedColumn[] keyPair = (QualifiedColumn[])i.next();
			leftColumns.add(keyPair[0]);
			rightColumns.add(keyPair[1]);
		}

		// Without the unique key there is no left table, so this foreign key produces no join.
		if (uniqueKey != null && foreignKey != null) {
			DataSourceTable leftTable = uniqueKey.getTable();
			DataSourceTable rightTable = foreignKey.getTable();

			//filtering
			if ( ! isJoinAlreadyInBusinessModel(leftTable, rightTable, leftColumns, rightColumns, businessModel, filterLevel)) {
				//build and join
				joins.add(buildJoin(leftTable, rightTable, leftColumns, rightColumns, businessModel));
			}
		} //not null

		return joins;
	}

	private Join buildJoin(DataSourceTable leftTable, DataSourceTable rightTable, List leftColumns, List rightColumns, BusinessModel businessModel)
		throws MetadataException
	{
		Join join = businessModel.newJoin();

		join.setLabel(IQMetadataResourceBundle.getStringResource("KeyRelationshipsImpl.JoinLabel.txt"));
		// The description is a formatted message filled with the labels of the left and right
		// tables, in that order.
		join.setDescription(IQMetadataResourceBundle.getMessageString("KeyRelationshipsImpl.JoinDescription.fmt.txt", new String[]{leftTable.getLabel(), rightTable.getLabel()}));
		join.setRelationshipType(JoinRelationshipType.ALLOWED);

		//left and right, directly from the keys
		join.setLeftDataSource(leftTable);
		join.setRightDataSource(rightTable);

		//only INNER joins are allowed
		JoinTypeList allowedTypes = new JoinTypeList();
		allowedTypes.add(JoinType.INNER);
		join.setAllowedTypes(allowedTypes);
		join.setType(JoinType.INNER);

		//join condition
		CompoundConditionalExpression parentCompoundCondition, currentCompoundCondition, childCompoundCondition;
		// Builds a right-nested AND chain. The first comparison fills the root's left side, and
		// each later one goes into a new AND node attached to the previous node's right side. For
		// pairs a, b and c this gives AND(a, AND(b, AND(c, empty))) before the step after the
		// loop.
		currentCompoundCondition = new CompoundConditionalExpression();
		currentCompoundCondition.setRelationType(ConditionalRelationType.AND);
		parentCompoundCondition = null;
		join.setJoinCondition(currentCompoundCondition);

		Iterator iterLeft = leftColumns.iterator();
		Iterator iterRight = rightColumns.iterator();
		while (iterLeft.hasNext())
		{
			QualifiedColumn leftColumn = (QualifiedColumn) iterLeft.next();
			// iterRight advances in step with iterLeft; both lists come from the same column
			// pairs, so they have equal length.
			QualifiedColumn rightColumn = (QualifiedColumn) iterRight.next();
			SimpleConditionalExpression_Comparison comp = new SimpleConditionalExpression_Comparison();
			comp.setLeftExpression(leftColumn);
			comp.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
			comp.setRightExpression(rightColumn);

			if (currentCompoundCondition.getLeftExpression() == null) {
				currentCompoundCondition.setLeftExpression(comp);
			} else {
				childCompoundCondition = new CompoundConditionalExpression();
				childCompoundCondition.setRelationType(ConditionalRelationType.AND);
				childCompoundCondition.setLeftExpression(comp);
				currentCompoundCondition.setRightExpression(childCompoundCondition);
				parentCompoundCondition = currentCompoundCondition;
				currentCompoundCondition = childCompoundCondition;
			}
		}
		//single comparison: use it directly as the join condition
		if (parentCompoundCondition == null) {
			// The root was never extended, so the join condition is the lone comparison itself.
			// With no column pairs, the root's left side is still empty and the condition becomes
			// null.
			join.setJoinCondition((ConditionalExpression) currentCompoundCondition.getLeftExpression());
		} else {
			// The last node holds only one comparison, so that comparison replaces the node:
			// AND(a, AND(b, AND(c, empty))) becomes AND(a, AND(b, c)).
			parentCompoundCondition.setRightExpression(currentCompoundCondition.getLeftExpression());
		}

		return join;
	}

	private boolean isJoinAlreadyInBusinessModel(DataSourceTable leftTable,
												 DataSourceTable rightTable,
												 List leftColumns,
												 List rightColumns,
												 BusinessModel businessModel,
												 int filterLevel) throws MetadataException
	{
		boolean joinFound = false;
		// The Join Class is looked up by name once and cached in the static joinClass field for
		// later calls.
		Collection joins = businessModel.getObjects(true, joinClass != null ? joinClass : (joinClass = loadClass("com.ralnoro.iquery.metadata.business.Join")));
		// The loop stops at the first match. With FILTER_JOINS_NONE it never runs, so the method
		// returns false.
		for (Iterator i = joins.iterator(); i.hasNext() && joinFound == false && (filterLevel != FILTER_JOINS_NONE); ) {
			Join join = (Join) i.next();
			DataSourceTable left = join.getLeftDataSource();
			DataSourceTable right = join.getRightDataSource();
			ConditionalExpression ce = join.getJoinCondition();

			// Tables are matched by getSasName ignoring case, in either orientation, so an
			// existing join from B to A counts for a candidate from A to B.
			if ((rightTable.getSasName().equalsIgnoreCase(right.getSasName()) && leftTable.getSasName().equalsIgnoreCase(left.getSasName()))
				|| (rightTable.getSasName().equalsIgnoreCase(left.getSasName()) && leftTable.getSasName().equalsIgnoreCase(right.getSasName()))) {

				// At table level, any join between the two tables is enough, whatever its
				// condition.
				if (filterLevel == FILTER_JOINS_BASED_ON_TABLES) {
					joinFound = true;
				} else  	if (filterLevel == FILTER_JOINS_BASED_ON_TABLES_COLUMNS) {
					/*
					 * is any of the left or right join columns found in the condition expression, if we find any combination
					 * that is the left / right columns, the join exists.
					 */

					//1) join columns
					List joinColumns = newList();
					// Only QualifiedColumn items that the existing condition references directly
					// are collected, by name; other referenced items are ignored.
					List refItems = ce.getDirectlyReferencedItems();
					for (ListIterator itor = refItems.listIterator(); itor.hasNext();) {
						Object item = itor.next();
						if (item instanceof QualifiedColumn) {
							joinColumns.add(((QualifiedColumn)item).getSasName());
						} //if QualifiedColumn
					}
					//2) key embedded in the join for the 2 data sources
					List expectedKeys = newList();
					// The key column names of both sides form the expected set that the existing
					// join's column names are compared against.
					for (Iterator iter = leftColumns.iterator(); iter.hasNext();) {
						QualifiedColumn qc = (QualifiedColumn)iter.next();
						expectedKeys.add(qc.getSasName());
					}
					for (Iterator iter = rightColumns.iterator(); iter.hasNext();) {
						QualifiedColumn qc = (QualifiedColumn)iter.next();
						expectedKeys.add(qc.getSasName());
					}

					if (expectedKeys.containsAll(joinColumns) && joinColumns.contains(expectedKeys)) {
						joinFound = true;
					}
				} //FILTER_JOINS_BASED_ON_TABLES_COLUMNS
			} //left and right sasName
		} //for all join
		return joinFound;
	}
    // load the specified class for a String
    static Class loadClass(String className) {
        try {
            // A missing class is rethrown as NoClassDefFoundError, an unchecked error, so callers
            // need not declare ClassNotFoundException.
            return Class.forName(className);
        }
        catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
    /**
     * Null until isJoinAlreadyInBusinessModel first loads it; every later call reuses the cached
     * value.
     */
    static java.lang.Class joinClass;
}
