/*
 * Wraps an MDX set expression in a data-based sort for a whole data selection, either as ORDER
 * around the incoming set or as a CROSSJOIN/GENERATE nest that orders the trailing data items
 * within each current member of the sorted items' dimensions. generateMDX sorts the selection's
 * data items into groups by their own sort directions and picks one of the two forms. It writes
 * the set part, then appends the ORDER criteria taken from the role's sort criteria. Criteria
 * given as expressions go through buildCoreExpression, which accepts only measures or
 * measure-structured data items and gets unique names from getMeasureExpression. Most metadata
 * failures are logged and the input mdx is returned unchanged.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is a utility to build output Sets for DataSelections in building MDX queries.
 */
public class BusinessQueryDataBaseSort {
	
	/**
	 * Builds the sort for a whole data selection. With no earlier sorted items the incoming mdx is
	 * wrapped in ORDER. Otherwise a GENERATE over the current members of the sorted items'
	 * dimensions is built, with an ORDER inside it. The mdx is returned unchanged when the role's
	 * direction is SORT_NONE, when the sort criteria are null or empty, or when a metadata lookup
	 * fails. With a query filter along with multiple sorts (isMultiSortWithQueryFilter) the plain
	 * ORDER form is used instead of GENERATE.
	 */
	public static String generateMDX(String mdx, DataSelection selection, Role role, Map dataItemsWithMembers, List dataItems, boolean useMultipleMeasures,
			boolean isMultiSortWithQueryFilter, boolean testForRemainingDataSort) {
		
		BusinessQueryActionType bTypeSort = selection.getSortDirection(role);
		
		if (bTypeSort == BusinessQueryActionType.SORT_NONE) {
			return mdx;
		}
		
		// A null or empty criteria list is only checked after the GENERATE set part has been
		// built; that case still returns mdx unchanged.
		List sortCriteria = selection.getSortCriteria(role);
		
		List dataItemHasDimLevelMember = new ArrayList();
		List sortItems = new ArrayList();
		List crossJoinDataItems = new ArrayList();
		
		// Holds the expression type of the last marked item that is not an OMAHierarchy; values 4
		// and 5 later switch GENERATE off.
		int expressionType = 0;
		// Stays -1 until the first item with its own sort direction is seen; only items before
		// that become cross-join prefixes.
		int itemsSorted = -1;
		int joinCounter = 0;
		int joinSortCounter = 0;
		ExpressionInterface dataItemExpression = null;
		
		StringBuffer mdxBuffer = new StringBuffer();
		
		String ivamModuleName = "com.ralnoro.iquery.strategies.sas.oma.olap";
		boolean sortThisItem = false;
		int numberOfItems = dataItems.size();
		// Index of the last sorted item that feeds GENERATE; items after it form the set inside
		// ORDER. Starting at numberOfItems makes that ORDER loop run zero times when no such item
		// is found.
		int lastItemSort = numberOfItems;
		boolean lastItemIsSorted = false;
		boolean onHierarchicalDimension = false;
		boolean singleSort = false;
		String lastSortedDimensionName = null;
		// When the sort-precedence property is true the per-item scan is skipped, both lists stay
		// empty, and only the plain ORDER form can result.
		singleSort = selection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);

		if (singleSort == false)
		{
			// Each item is sorted (one of four directions), a cross-join prefix (no direction and
			// no sorted item seen yet), or left out (no direction after a sorted item). For
			// A(none), B(ascending), C(none): A goes to crossJoinDataItems, B to sortItems with
			// lastItemSort 1, and C is not marked but later lands inside ORDER.
			for (int sortName = 0; sortName < numberOfItems; sortName++) {
				DataItem itemTemp = (DataItem)dataItems.get(sortName);
				dataItemExpression = null;
				sortThisItem = false;
				boolean isSortCrossJoined = false;
				DataItemActionType dBTypeSort = itemTemp.getSortDirection();
				
				if (dBTypeSort == DataItemActionType.SORT_HIERARCHICAL_ASCENDING) {
					sortThisItem = true;
					itemsSorted = sortName;
				} else if (dBTypeSort == DataItemActionType.SORT_HIERARCHICAL_DESCENDING) {
					sortThisItem = true;
					itemsSorted = sortName;
				} else if (dBTypeSort == DataItemActionType.SORT_ASCENDING) {
					sortThisItem = true;
					itemsSorted = sortName;
				} else if (dBTypeSort == DataItemActionType.SORT_DESCENDING) {
					sortThisItem = true;
					itemsSorted = sortName;
				} else if ((sortName < numberOfItems) && (itemsSorted == -1)) {
					sortThisItem = true;
					isSortCrossJoined = true;
				}
				if (sortThisItem == true) {
					dataItemExpression = itemTemp.getExpression();
					// Hierarchy expressions never set expressionType; a dimension type of 0
					// together with a real direction forces the plain ORDER form through
					// onHierarchicalDimension.
					if (dataItemExpression instanceof OMAHierarchy) {
						OMAHierarchy ivamHier = (OMAHierarchy)dataItemExpression;
						try {
							if ((ivamHier.getOwningDimension().getDimensionType() == 0) && (dBTypeSort != DataItemActionType.SORT_NONE)) {
								onHierarchicalDimension = true;
							}
						} catch (MetadataException e) {	
							Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadHierarchyName.txt"), ivamModuleName);
							return mdx;
						}
					} else {
						expressionType = dataItemExpression.getExpressionType();
					}
				}
				if (sortThisItem == true) {
					String dimensionName = null;
					// A failed lookup leaves the name null, so the item joins neither sort list; a
					// cross-join prefix is still added.
					try {
						dimensionName = BusinessQueryOLAPUtil.getDimensionName(selection, itemTemp);					
					} catch (MetadataException e) {
						dimensionName = null;
					}
					// The last item, when it has its own direction and a dimension other than
					// Measures (ignoring case), is recorded through lastItemIsSorted instead of
					// lastItemSort.
					if ((dimensionName != null) && (sortName == (numberOfItems - 1)) && (dimensionName != "Measures") && (dBTypeSort != DataItemActionType.SORT_NONE)) {
						//Make sure this is not for measures
						if (!dimensionName.equalsIgnoreCase("Measures")) {
							lastItemIsSorted = true;
							lastSortedDimensionName = dimensionName;
							dataItemHasDimLevelMember.add(dimensionName);  //Don't check for dups
							sortItems.add(itemTemp);
						}
					} else if ((isSortCrossJoined == true) && (itemTemp != null)) {
						crossJoinDataItems.add(itemTemp);
						// Clearing the flag keeps the check after the loop from treating a
						// cross-joined last item as sorted.
						sortThisItem = false;
					} else if ((dimensionName != null)) {
						dataItemHasDimLevelMember.add(dimensionName);  //Don't check for dups
						sortItems.add(itemTemp);
						lastItemSort = sortName;
					}
				}
			}
		}
		// sortThisItem still holds the last iteration's value, so this returns mdx unchanged
		// whenever the last item was itself recorded as sorted.
		if ((lastItemIsSorted == true) && (dataItemHasDimLevelMember.size() > 0)  && (sortThisItem == true)) {
			return mdx;
		}

		if ((lastItemIsSorted == true) && (dataItemHasDimLevelMember.size() > 1)) {
			//remove the last item from Generate only
			int lastPos = dataItemHasDimLevelMember.indexOf(lastSortedDimensionName);
			dataItemHasDimLevelMember.remove(lastPos);
			sortItems.remove(lastPos);
		}
	
		// GENERATE needs at least one sorted dimension to iterate over; each check that follows
		// can only switch it off.
		boolean useGenerate = true;
		if (dataItemHasDimLevelMember.size() == 0) {
			useGenerate = false;
		}
		boolean postCrossJoin = false;
		StringBuffer setBuf = new StringBuffer();
		StringBuffer currentMemberBuf = new StringBuffer();
		StringBuffer tupleBuf = new StringBuffer();
		int crossJoinItems = crossJoinDataItems.size();

		if ((expressionType == 4) || (expressionType == 5)) {
			useGenerate = false;
		}
		if (onHierarchicalDimension == true) {
			useGenerate = false;
		}
		//If there is a query filter along with multiple sorts, do not build the sort with
		//GENERATE; set testForRemainingDataSort to true instead
		if ((isMultiSortWithQueryFilter == true) && (useGenerate == true)) {
			useGenerate = false;
			testForRemainingDataSort = true;
		}
		if (useGenerate == true) {
			// Each prefix item opens a CROSSJOIN whose closing parenthesis is counted in
			// joinCounter and written at the very end. The incoming mdx plays no part in this
			// form; every set comes from dataItemsWithMembers.
			for (int i = 0; i < crossJoinItems; i++) {
				mdxBuffer.append("CROSSJOIN(");
				mdxBuffer.append((String)dataItemsWithMembers.get((DataItem)crossJoinDataItems.get(i)));
				joinCounter++;
				mdxBuffer.append(",");
			}
			
			mdxBuffer.append(" GENERATE(");
			int generateCount = sortItems.size();
			// setBuf nests the sorted items' member sets in n-1 CROSSJOINs as the GENERATE source.
			// currentMemberBuf opens one CROSSJOIN per item around its CURRENTMEMBER, closed
			// through joinCounter. tupleBuf collects the CURRENTMEMBER references that lead the
			// ORDER tuple and ends with ", " so the criteria follow directly.
			for (int i = 0; i < generateCount; i++) {
				if (i < generateCount - 1) {
					setBuf.append("CROSSJOIN(");
					joinSortCounter++;
				}
				DataItem itemForGen = (DataItem)sortItems.get(i);
				String sortedDimension = (String)dataItemHasDimLevelMember.get(i);
				setBuf.append(dataItemsWithMembers.get(itemForGen));
				currentMemberBuf.append("CROSSJOIN( {[");
				joinCounter++;
				currentMemberBuf.append(sortedDimension);
				currentMemberBuf.append("].CURRENTMEMBER}");
				tupleBuf.append("[");
				tupleBuf.append(sortedDimension);
				tupleBuf.append("].CURRENTMEMBER, ");

				if (i < generateCount - 1) {
					setBuf.append(",");
					currentMemberBuf.append(",");
				}
			}
			
			// With one sort item joinSortCounter is 0 and nothing is closed here.
			if (setBuf.length() > 2) { 
				for (int i = 0; i < joinSortCounter; i++) {
					setBuf.append(")");
				}
			}
			
			mdxBuffer.append(setBuf.toString());
			mdxBuffer.append(", ");
			mdxBuffer.append(currentMemberBuf.toString());
			// For A(none), B(ascending, dimension D) and C(none), with a role direction of
			// SORT_ASCENDING and a single criterion crit, the finished text is, spacing aside,
			// CROSSJOIN(mA, GENERATE(mB, CROSSJOIN({[D].CURRENTMEMBER}, ORDER({{mC}},
			// ([D].CURRENTMEMBER, crit), BASC)))), where mA, mB and mC are the member-set strings
			// mapped to A, B and C.
			mdxBuffer.append(", ORDER(");
			int checkNullSet = lastItemSort + 1;
			int joinPostCounter = 0;
			mdxBuffer.append("{");
			// Items after lastItemSort form the set ORDER sorts within each GENERATE step. They
			// are chained with CROSSJOINs the same way as the source set, and joinPostCounter
			// closes them below.
			for (int i = checkNullSet; i < numberOfItems; i++) {
				if (i<numberOfItems - 1) {
					mdxBuffer.append("CROSSJOIN(");
					joinPostCounter++;
				}
				DataItem joinItem = (DataItem)dataItems.get(i);
				Role resultItemRole = null;
				try {
					resultItemRole = selection.getResultItemRole(joinItem);
				} catch (MetadataException e) {
					Logger.error(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedSortGettingRoleException.txt"), ivamModuleName);
					return mdx;
				}
				if (resultItemRole == null) {
					resultItemRole = Role.BACKGROUND;
				}
				// A measure item whose role is not background is written as {[MultipleMeasures]}
				// when useMultipleMeasures is set; a null role counts as background here.
				if ((joinItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) && (useMultipleMeasures) && (resultItemRole != Role.BACKGROUND)) {
					mdxBuffer.append("{[MultipleMeasures]}");					
					if (i < numberOfItems - 1) {
						mdxBuffer.append(",");
					}
					postCrossJoin = true;
				} else {
					mdxBuffer.append("{");
					mdxBuffer.append(dataItemsWithMembers.get(joinItem));
					mdxBuffer.append("}");
					if (i < numberOfItems - 1) {
						mdxBuffer.append(",");
					}				
					postCrossJoin = true;
				}
			}
			if (mdxBuffer.length() > 2) { 
				for (int i = 0; i < joinPostCounter; i++) {
					mdxBuffer.append(")");
				}
			}
			mdxBuffer.append("}"); 
			if (tupleBuf.length() > 0) {
				// This parenthesis opens the ORDER sort tuple and is closed after the criteria.
				mdxBuffer.append(", (");
				mdxBuffer.append(tupleBuf);
			}
		} //end using generate
		
		//Now get the last part of the Query - the ORDER and the second part of GENERATE

		if (sortCriteria == null) {
			return mdx;
		} else if (sortCriteria.isEmpty()) {
			return mdx;
		}
		
		List sortRegular = null;
		List sortCalculated = null;
		
		// Criteria elements are split by type. Nested Lists are read item by item. A String[] at
		// position 0 is regular and one at position 1 is calculated, with null entries dropped.
		// Expressions and data items count as regular and bare Strings as calculated; other
		// objects are ignored. Each list stays null until something is added.
		for (int index = 0; index < sortCriteria.size(); index++) {
			Object item = sortCriteria.get(index);
			if (item instanceof List) {
				List itemSortCriteria = (List)item;
				for (int subIndex = 0; subIndex < itemSortCriteria.size(); subIndex++) {
					Object subItem = itemSortCriteria.get(subIndex);
					if ((subItem instanceof ExpressionInterface) || (subItem instanceof DataItem)) {
						if (sortRegular == null) {
							sortRegular = new ArrayList();
						}
						sortRegular.add(subItem);
					} else if (subItem instanceof String) {
						if (sortCalculated == null) {
							sortCalculated = new ArrayList();
						}
						sortCalculated.add(subItem);
					}
				}
			} else if (item instanceof String[]) { //Step through the arrays in the outer array - handles both cases - single and multiple arrays of strings
				if (index == 0) {
					String[] regularStrings = (String[])sortCriteria.get(0);					
					if (regularStrings.length > 0) {						
						if (sortRegular == null) {
							sortRegular = new ArrayList();
						}
						int stringLength = regularStrings.length;
						for (int i = 0; i < stringLength; i++) {
							String dumpString = regularStrings[i];
							if (dumpString != null) {
								sortRegular.add(dumpString);
							}
						}
						if (sortRegular.size() == 0) {
							sortRegular = null;
						}
					}
				} else if (index == 1) {
					if (item instanceof String[]) {
						String[] calcStrings = (String[])sortCriteria.get(1);					
						if (calcStrings.length > 0) {						
							if (sortCalculated == null) {
								sortCalculated = new ArrayList();
							}
							int stringLength = calcStrings.length;
							for (int i = 0; i < stringLength; i++) {
								String dumpString = calcStrings[i];
								if (dumpString != null) {
									sortCalculated.add(dumpString);
								}
							}
							if (sortCalculated.size() == 0) {
								sortCalculated = null;
							}
						}
					}
				}
			}
			if ((item instanceof ExpressionInterface) || (item instanceof DataItem)) {
				if (sortRegular == null) {
					sortRegular = new ArrayList();
				}
				sortRegular.add(item);
			} else if (item instanceof String) {
				if (sortCalculated == null) {
					sortCalculated = new ArrayList();
				}
				sortCalculated.add(item);
			}
		}
		int nCalcSortItems = 0;
		if (sortCalculated != null) {
			nCalcSortItems = sortCalculated.size();
		}
		
		// The ORDER form wraps the incoming mdx; with no usable criteria it returns mdx unchanged.
		// The GENERATE form goes on even when both lists are null.
		if (((sortRegular != null) || (sortCalculated != null)) && (useGenerate == false)) {
			mdxBuffer.append("ORDER(");
			mdxBuffer.append(mdx);
		} else if (useGenerate == false) {
			return mdx;
		}
		
		// tupleBuf already ends with ", ", so a separator is added here only in the ORDER form or
		// when no trailing items were written.
		if (useGenerate == false) {
			mdxBuffer.append(",");
		} else if (postCrossJoin == false) {
			mdxBuffer.append(",");
		}

		int nCriteriaItems = 0;
		if (sortRegular != null) {
			nCriteriaItems = sortRegular.size();
		}
		
		// In the ORDER form all criteria sit in one parenthesized group, e.g. two regular items a
		// and b plus a calculated c give ORDER(mdx,((a,b),c), BASC).
		if (((nCriteriaItems > 0) || (nCalcSortItems > 0)) && (useGenerate == false)) {
			mdxBuffer.append("(");
		}
		
		if (sortRegular != null) {			
			if (nCriteriaItems > 0) {
				
				if (nCriteriaItems > 1) {
					mdxBuffer.append("(");
				}
				
				for (int index = 0; index < nCriteriaItems; index++) {
					String ivamStrExpr = null;
					Object sortItem = sortRegular.get(index);
					
					if (sortItem instanceof String) {
						ivamStrExpr = (String)sortItem;
					} else if (sortItem instanceof ExpressionInterface) {
						ExpressionInterface expr = (ExpressionInterface)sortItem;
						try {
							// An expression must resolve to a measure name; any failure logs and
							// abandons the whole sort, returning mdx.
							ivamStrExpr = buildCoreExpression(expr);
						}  catch (Exception e) {
							Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadTypeForDataItem.txt"), ivamModuleName);
							return mdx;
						}
					}
					
					if (ivamStrExpr != null) {
						mdxBuffer.append(ivamStrExpr);
						if (index < (nCriteriaItems - 1)) {
							mdxBuffer.append(",");
						}
					}				
				}
				if (nCriteriaItems > 1) {
					mdxBuffer.append(")");
				}
			} 
		}
		
		if (sortCalculated != null) {			
						
			// Calculated criteria follow the regular ones, so they need a leading comma only when
			// regular criteria were written.
			if (nCriteriaItems > 0) {
				mdxBuffer.append(",");
			}
			
			for (int index = 0; index < nCalcSortItems; index++) {
				
				String strExpr = null;
				Object item = sortCalculated.get(index);
				
				if (item instanceof String) {
					strExpr = (String)item;
				} else if (item instanceof ExpressionInterface) {
					ExpressionInterface expr = (ExpressionInterface)item;
					try {
						strExpr = buildCoreExpression(expr);
					}  catch (Exception e) {
						Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadTypeForDataItem.txt"), ivamModuleName);
						return mdx;
					}
				}
				
				mdxBuffer.append(strExpr);				
				if ((strExpr != null) && (index < (nCalcSortItems  - 1))) {
					mdxBuffer.append(",  ");
				}	
			}	
		}
		
		// This closes either the ORDER criteria group or, in the GENERATE form, the CURRENTMEMBER
		// tuple.
		if (((nCriteriaItems > 0) || (nCalcSortItems > 0)) && (useGenerate == false)) {
			mdxBuffer.append(")");
		} else if ((tupleBuf.length() > 0) && (useGenerate == true)) {
			mdxBuffer.append(")");
		}
			
		// ASC and DESC keep members under their parents, while BASC and BDESC sort across the
		// hierarchy. Any other direction is logged and treated as ASC.
		if (bTypeSort == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING) {
			mdxBuffer.append(", ASC)");
		} else if (bTypeSort == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING) {
			mdxBuffer.append(", DESC)");
		} else if (bTypeSort == BusinessQueryActionType.SORT_ASCENDING) {
			mdxBuffer.append(", BASC)");
		} else if (bTypeSort == BusinessQueryActionType.SORT_DESCENDING) {
			mdxBuffer.append(", BDESC)");
		} else {
			Logger.error(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedSortInvalidSort.txt"), ivamModuleName);
			mdxBuffer.append(", ASC)");

		}
		// Closes GENERATE, then writes one parenthesis per CROSSJOIN counted in joinCounter: one
		// for each prefix item plus one for each sorted dimension.
		if (useGenerate == true) {
			mdxBuffer.append(" ) ");
			for (int i = 0; i < joinCounter; i++) {
				mdxBuffer.append(")");
			}
		}
		return mdxBuffer.toString();
	}
	
	/**
	 * Turns one sort criterion into MDX text. A Measure, or a measure-structured data item whose
	 * inner expression is a Measure, gives that measure's unique name. A measure-structured item
	 * with a resource-aware string, string or fraction-of-total expression gives [Measures].[&1
	 * followed by the item label and a closing bracket. Any other expression, or a data item that
	 * is not a measure, throws with a resource message.
	 */
	private static String buildCoreExpression(ExpressionInterface expr) throws Exception {
		
		StringBuffer retBuf = new StringBuffer();

		if (expr instanceof Measure) {
			Measure measure = (Measure)expr;
			retBuf.append(getMeasureExpression(measure));  //Does not use parent dataitem's name
		} else if (expr instanceof DataItem) {
			DataItem item = (DataItem)expr;
			ExpressionInterface innerExpr = item.getExpression();
			StructureOfDataItem itemStructure = item.getStructure();
			if (itemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
				if (innerExpr instanceof Measure) {
					Measure measure = (Measure)innerExpr;
					retBuf.append(getMeasureExpression(measure));	
				} else if (innerExpr instanceof ResourceAwareStringExpression) {
					String dataItemName = item.getLabel();
					retBuf.append("[Measures].[&1");
					retBuf.append(dataItemName);
					retBuf.append("]");
				} else if (innerExpr instanceof StringExpression) {
					String dataItemName = item.getLabel();
					retBuf.append("[Measures].[&1");
					retBuf.append(dataItemName);
					retBuf.append("]");
				} else if (innerExpr instanceof FractionOfTotalExpression) {
					String dataItemName = item.getLabel();
					retBuf.append("[Measures].[&1");
					retBuf.append(dataItemName);
					retBuf.append("]");
				} else {
					throw new Exception(
							IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadStringTypeForDataItem.txt"));
				}
			} else {
				throw new Exception(
						IQDataServicesResourceBundle.getStringResource("DataItemDataBasedDataItemMustBeMeasure.txt"));
			}
		} else {
			throw new Exception(
					IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadTypeForDataItem.txt"));
		}
		
		return retBuf.toString();
		
	}
	
	/**
	 * Returns the measure's unique name; when the lookup fails it logs and throws.
	 */
	private static String getMeasureExpression(Measure expr) throws Exception {
		
		StringBuffer mdxBuffer = new StringBuffer();
		String levelName = null;
		
		try {
			levelName = expr.getUniqueName();
		} catch (MetadataException e) {						
			try {
				// The class lookup only labels the log entry; if it fails the log call is skipped,
				// but the exception below is still thrown.
				Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"), 
						Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
			} catch (ClassNotFoundException e2) {
				//ignore
			}
			throw new Exception(
					IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"));
		}
		
		mdxBuffer.append(levelName);
    	return mdxBuffer.toString();

	}
	
}
