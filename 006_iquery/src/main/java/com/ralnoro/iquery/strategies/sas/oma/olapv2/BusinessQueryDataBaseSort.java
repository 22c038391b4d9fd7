/*
 * Builds an MDX set expression that applies a data-based sort to a core rows or columns set, using
 * one role's sort direction and sort criteria from the query. generateMDX picks one of two shapes:
 * a GENERATE that pairs each member of the sorted dimensions with an ORDER of the items after
 * them, or a plain ORDER wrapped around the core expression. generateMember builds the GENERATE
 * source set and generateMemberCurrentName builds the ORDER for each member. getMeasuresAndMembers
 * builds the sort tuple from the measure and member lists that buildMemberAndMeasureLists splits
 * out of the criteria. A system property chooses whether each CROSSJOIN is written flat, with a
 * trailing set count once it has more than two sets, or nested two sets at a time.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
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
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This <code>BusinessQueryDataBaseSort</code> class is used to generate
 * the data-based sort clause when given multiple business sort criteria.
 * </p><p>
 * For example: 
 * <pre>
 * SELECT                        
 *      EXCEPT({((([Product].[All Products]),
 *      [Gender].CURRENTMEMBER,
 *      [Marital Status].CURRENTMEMBER, 
 *      ((GENERATE({[Product].[Product family].MEMBERS*[Time].[All Years].CHILDREN},
 *      ORDER(([Quantity]),(Measures.[Quantity]),BDESC)))),
 *      {[Quantity]})}, [Measures].[Quantity]) ON COLUMNS,              
 * </pre>
 * </p>
 **/
public class BusinessQueryDataBaseSort {
	/**
	 * Used only at ERROR level, just before generateMDX gives up and returns the core expression
	 * unchanged.
	 */
	private static final Logger _logger = LogManager.getLogger(
			BusinessQueryDataBaseSort.class);
	
	/**
	 * Turns one sort measure into MDX text through MDXGenerationUtil.buildCoreExpression and
	 * throws a GenerationException for anything isMeasure rejects. A DataItem is unwrapped so its
	 * expression can be inspected. If that expression is a fraction of total, the numerator data
	 * item is rendered instead of the fraction itself. Otherwise the original argument, not the
	 * unwrapped expression, is passed on.
	 */
	private static String buildCoreExpression(ExpressionInterface expression, 
			DataSelection businessQuery, OLAPValues olapValues) throws GenerationException
	{
		
		StringBuilder coreExpression = new StringBuilder();
		if (! MDXGenerationUtil.isMeasure(expression))
		{
			MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
					"DataItemDataBasedDataItemMustBeMeasure.txt");
			throw new GenerationException(formatter);
		}
		else
		{
			ExpressionInterface expressionOfDataItem = null;
			if (expression instanceof DataItem)
			{
				expressionOfDataItem = ((DataItem)expression).getExpression();
			}
			else
			{
				expressionOfDataItem = expression;
			}
			
			// This matches a bare FractionOfTotalExpression as well as one held inside a DataItem.
			if (expressionOfDataItem instanceof FractionOfTotalExpression)
			{
				//sort on the numerator of a fraction-of-total measure
				FractionOfTotalExpression fractionMeasure = 
						(FractionOfTotalExpression)expressionOfDataItem;
				DataItem demonatorDataItem = fractionMeasure.getNumerator();
				String daCore = MDXGenerationUtil.buildCoreExpression(demonatorDataItem,
						olapValues);
				coreExpression.append(daCore);
			}
			else
			{
				String coreMDX = MDXGenerationUtil.buildCoreExpression(expression, olapValues);
				coreExpression.append(coreMDX);
			}
		}		
		return coreExpression.toString();
	}
	
	/**
	 * Generate a data-based sort for the given query results list and 
	 * business query number of sort criteria.
	 */
	public static String generateMDX(String coreMDXExpression, DataSelection businessQuery, 
			Role businessQueryRole, Map<DataItem, String> resultMap, List<DataItem> rowsOrColumns,
			String multipleMeasures, Map<String, String> MDXClauseMap, 
			boolean isMultiSortWithQueryFilter, boolean testForRemainingDataSort, 
			OLAPValues olapValues, String specialSortedMeasureDefintion)
	{	
		// Three early exits leave the core expression untouched: SORT_NONE, a direction for which
		// no sort string can be built, and null or empty criteria.
		BusinessQueryActionType sortDirection = businessQuery.getSortDirection(businessQueryRole);
		if (sortDirection == BusinessQueryActionType.SORT_NONE) 
		{
			return coreMDXExpression;
		}
		String sortValueString = null;
		try
		{
			sortValueString = MDXGenerationUtil.getTypeOfSortString(sortDirection);
		}
		catch (GenerationException e)
		{
			return coreMDXExpression;
		}
		List <Object> sortCriteria = businessQuery.getSortCriteria(businessQueryRole);		
		if ((sortCriteria == null) || (sortCriteria.isEmpty())) 
		{
			return coreMDXExpression;
		}

		// sortNames and sortedDataItems always grow together, so one index names a dimension in
		// the first list and its data item in the second.
		ArrayList <String>sortNames = new ArrayList <String>();
		ArrayList <DataItem>sortedDataItems = new ArrayList <DataItem>();
		ArrayList <DataItem>nonSortedDataItems = new ArrayList <DataItem>();

		// Each candidate item overwrites this flag, so only the last candidate examined decides.
		// If it is true, GENERATE is switched off further down.
		boolean isTimeIndicator = false;
		String sortName = null;
		StringBuilder MDXExpression = new StringBuilder();
		boolean buildSortWithGenerate = false;
		// sortIndex moves only when a sorted item reaches the final else branch. While it stays at
		// end, generateMemberCurrentName finds no items after it and writes an empty ORDER set.
		int end = rowsOrColumns.size();
		//start with last dimension
		int sortIndex = end;
		boolean sortOnLastDimension = false;
		//Look through the rows and columns and build lists of named sets for the non-sorted
		//dimensions and all (if any) for the sorted dataitems.
		boolean businessQueryPrecedence = businessQuery.getQueryProperty(
			BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
		// Holds the index of the latest item with an explicit sort direction. Until the first such
		// item it is -1 and unsorted items are collected as leading non-sorted sets; after it,
		// unsorted items are skipped.
		int sortIndexPred = -1;
		String lastDimensionSortName = null;
		// When the precedence property is true the scan does not run and every list stays empty.
		// The result can then only be a plain ORDER around the core expression, or the core
		// expression itself.
		if (businessQueryPrecedence == false)
		{
			for (int i = 0; i < end; i++) 
			{		
				DataItem itemFromRowColumnList = rowsOrColumns.get(i);
				buildSortWithGenerate = false;
				boolean notSorted = false;
				DataItemActionType _itemDirection = itemFromRowColumnList.getSortDirection();
				// Example: the directions [none, none, SORT_DESCENDING, none] put items 0 and 1 in
				// the non-sorted list and make item 2 a sorted candidate. Item 3 is ignored,
				// because sortIndexPred is already 2 when it is reached.
				if (_itemDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING ||
						_itemDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING ||
						_itemDirection == DataItemActionType.SORT_ASCENDING ||
						_itemDirection == DataItemActionType.SORT_DESCENDING)
				{
					buildSortWithGenerate = true;
					sortIndexPred = i;
				}
				else
				{
					if ((i < end) && (sortIndexPred == -1))
					{
						notSorted = true;
						buildSortWithGenerate = true;
					}
				}
				
				if (buildSortWithGenerate)
				{
					try
					{
						// If either lookup for a candidate fails, the whole sort is abandoned: the
						// error is logged and the core expression is returned.
						isTimeIndicator = MDXGenerationUtil.isTimeDimension(itemFromRowColumnList);
					}
					catch (GenerationException e)
					{
						if (_logger.isEnabled(Level.ERROR))
						{
							MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
									"DataItemSortBadHierarchyName.txt");
							_logger.error(formatter, e);
						}
						return coreMDXExpression;
					}
				}
				
				if (buildSortWithGenerate)
				{
					try
					{
						sortName = MDXGenerationUtil.getSortName(itemFromRowColumnList, olapValues,
								businessQuery);
					}
					catch (GenerationException e)
					{
						if (_logger.isEnabled(Level.ERROR))
						{
							MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
									"DataItemSortBadHierarchyName.txt");
							_logger.error(formatter, e);
						}
						return coreMDXExpression;				
					}
					
					// A last-position item with a non-null sort name that differs from the measure
					// caption, and a direction other than SORT_NONE, counts as a last-dimension
					// sort.
					if ((sortName != null) && (i == (end-1)) && 
						(sortName.equals(olapValues.getMeasureCaption()) == false) &&
						(_itemDirection != DataItemActionType.SORT_NONE ))
					{
						sortOnLastDimension = true;
						lastDimensionSortName = sortName;
						sortNames.add(sortName);
						sortedDataItems.add(itemFromRowColumnList);
					}
					else if ((notSorted == true) && (itemFromRowColumnList != null))
					{
						// Leading unsorted items become the sets that are crossjoined ahead of the
						// GENERATE.
						nonSortedDataItems.add(itemFromRowColumnList);
						buildSortWithGenerate = false;
					}
					else
					{
						if (sortName != null)
						{				
							// Only a non-null sort name is kept. sortIndex moves to this item so
							// that the ORDER set covers only the items after it.
							sortNames.add(sortName);
							sortedDataItems.add(itemFromRowColumnList);
							sortIndex = i;
						}
					}
				}
			}
		}
		
		// sortOnLastDimension is set only on the final iteration, after a name was added, and
		// buildSortWithGenerate is not cleared on that path. So a last-dimension sort always takes
		// this branch and returns the core expression.
		if ((sortOnLastDimension == true) && (sortNames.size() > 0) && (buildSortWithGenerate == true))
		{
			return coreMDXExpression;
		}
		else if ((sortOnLastDimension == true) && (sortNames.size() > 1) && (lastDimensionSortName != null))
		{
			int lastSortLocation = sortNames.indexOf(lastDimensionSortName);
			sortNames.remove(lastSortLocation);
			sortedDataItems.remove(lastSortLocation);
			
		}

		// GENERATE is used only when at least one sorted dimension was collected. Even then, a
		// query filter with several sorts or a time-dimension last candidate turns it off.
		if (sortNames.size() == 0)
		{
			buildSortWithGenerate = false;
		}
		else
		{
			buildSortWithGenerate = true;
		}
		
		//If there is a query filter along with multiple sorts, do not build the sort with
		//GENERATE; set testForRemainingDataSort to true instead
		if ((isMultiSortWithQueryFilter == true) && (buildSortWithGenerate == true))
		{
			buildSortWithGenerate = false;
			testForRemainingDataSort = true;
		}
		
		// The property defaults to true, which selects flat CROSSJOIN(a, b, c, n) calls with a set
		// count over nested two-set calls. generateMember and generateMemberCurrentName receive
		// the same choice.
		boolean isUseNonNestedCJ = 
				Boolean.valueOf(System.getProperty("SASQueryServices.useNonNestedCrossJoin", "true")).booleanValue();
		int endOfNonSortedDataItem = nonSortedDataItems.size();
		if (isTimeIndicator == true)
		{
			buildSortWithGenerate = false;
		}
		
		List <Object>measuresNames = new ArrayList <Object>();
		List <Object>memberNames = new ArrayList <Object>();				
		// The criteria are split into measures and members once here, and both lists are passed
		// down to the tuple builders.
		buildMemberAndMeasureLists(sortCriteria, measuresNames, memberNames);
			
		// With no sort keys and no GENERATE there is nothing to add.
		if ((measuresNames.isEmpty() == true) && (memberNames.isEmpty() == true) && (buildSortWithGenerate == false))
		{
			return coreMDXExpression;
		}
		if (buildSortWithGenerate == true)
		{
			//crossjoinParenthesesCountEnd keep track of parentheses needing to be added at the end
			//numSetsInCJ is a count of the crossjoined sets needed for a crossjoin
			int crossjoinParenthesesCountEnd = 0;
			int numSetsInCJ = 0;
			
			//loop through the non-sorted dimensions that preceed the dimension that needs to be sorted
			if (isUseNonNestedCJ && endOfNonSortedDataItem > 0)
			{
				// Flat mode opens a single CROSSJOIN for all non-sorted sets plus the GENERATE,
				// while nested mode opens one per non-sorted set inside the loop. In both modes
				// crossjoinParenthesesCountEnd drives the closing loop.
				MDXExpression.append("CROSSJOIN").append("(");
				crossjoinParenthesesCountEnd++;
			}
			
			for (int count = 0; count < endOfNonSortedDataItem; count++) 
			{
				if (isUseNonNestedCJ == false)
				{
					MDXExpression.append("CROSSJOIN").append("(");
					crossjoinParenthesesCountEnd++;
				}
				DataItem nonSortedDataItem = nonSortedDataItems.get(count);
				// The set text comes from resultMap and is replaced by the MDXClauseMap entry
				// keyed by that text when one exists. The other set builders use the same two-step
				// lookup.
				String stringOfSortedDataItem = resultMap.get(nonSortedDataItem);
				Object fromMDXMap = MDXClauseMap.get(stringOfSortedDataItem);
				if (fromMDXMap != null)
				{
					stringOfSortedDataItem = (String)fromMDXMap;
				}
				MDXExpression.append(stringOfSortedDataItem).append(",");
				numSetsInCJ++;
			}
				
			// The GENERATE takes the sorted dimensions' set as its source. For each member it
			// evaluates the CURRENTMEMBER crossjoin together with the ordered trailing set.
			MDXExpression.append(" GENERATE(");	
			String generatedMemberString = generateMember (resultMap, MDXClauseMap,
					sortNames, sortedDataItems, isUseNonNestedCJ);			
			String generatedMemberCurrentName = "";
			try
			{
				generatedMemberCurrentName = generateMemberCurrentName(resultMap, MDXClauseMap,
						sortNames, sortedDataItems, rowsOrColumns, multipleMeasures,
						businessQuery, isUseNonNestedCJ, sortIndex, sortCriteria, coreMDXExpression,
						specialSortedMeasureDefintion, olapValues, sortValueString, measuresNames, 
						memberNames);
			}
			catch (MetadataException e)
			{
				if (_logger.isEnabled(Level.ERROR))
				{
					MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
							"BusinessQueryDataBasedSortGettingRoleException.txt");
					_logger.error(formatter, e);
				}
				return coreMDXExpression;
			}
			catch (GenerationException e)
			{
				if (_logger.isEnabled(Level.ERROR))
				{
					MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
							"DataItemSortBadTypeForDataItem.txt");
					_logger.error(formatter, e);
				}
				return coreMDXExpression;				
			}
			
			MDXExpression.append(generatedMemberString).append(", ");
			MDXExpression.append(generatedMemberCurrentName);
			MDXExpression.append (" )");
			
			// Flat example with non-sorted sets A and B: CROSSJOIN(A,B, GENERATE(S, C ), 3). With
			// only A, the two-set form CROSSJOIN(A, GENERATE(S, C )) needs no count. Nested mode
			// with A and B gives CROSSJOIN(A,CROSSJOIN(B, GENERATE(S, C ))).
			if ((numSetsInCJ > 1) && (isUseNonNestedCJ == true))
			{
				MDXExpression.append(", ").append(numSetsInCJ + 1);
			}

			//append the required parentheses from the crossjoins
			for (int i = 0; i < crossjoinParenthesesCountEnd; i++) 
			{
				MDXExpression.append(")");
			}
		}
		//Otherwise sort the core expression directly with ORDER
		else 
		{
			//Build an MDX query that will sort the measure in a hierarchy by appending
			//sort stuff to the end of the core MDX query
			if ((measuresNames.isEmpty() == false) || (memberNames.isEmpty() == false))
			{					
				// This path writes no closing parenthesis for ORDER itself. For core X and measure
				// M the text is ORDER(X,(M) followed by the sort string.
				MDXExpression.append("ORDER(").append(coreMDXExpression);
				String measuresAndMembers;
				try
				{
					measuresAndMembers = getMeasuresAndMembers(sortCriteria, coreMDXExpression, 
							specialSortedMeasureDefintion, olapValues, businessQuery, sortValueString,
							measuresNames, memberNames);
		        }
				catch (GenerationException e)
				{
					if (_logger.isEnabled(Level.ERROR))
					{
						MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
								"DataItemSortBadTypeForDataItem.txt");
						_logger.error(formatter, e);
					}
					return coreMDXExpression;				
				}
				MDXExpression.append(",(").append(measuresAndMembers).append(")");
				MDXExpression.append(sortValueString);
			}
		}
		
		return MDXExpression.toString();
	}
	
	
	/*
	 * Build the set of sorted data items, crossjoined when there is more than one.
	 */
	private static String generateMember (Map<DataItem, String> resultMap, 
			Map<String, String> MDXClauseMap, ArrayList <String>sortNames,
			ArrayList <DataItem>sortedDataItems,  boolean isUseNonNestedCJ)
	{
		// Flat mode gives CROSSJOIN(A,B,C, 3) for three items and CROSSJOIN(A,B) for two. Nested
		// mode gives CROSSJOIN(A,CROSSJOIN(B,C)). A single item is written bare, and the only
		// caller passes at least one item.
		StringBuilder generatedMember = new StringBuilder();
		int crossjoinParenthesesCount = 0;
		int numOfSortDataItems = sortedDataItems.size();

		if ((isUseNonNestedCJ == true) && (numOfSortDataItems > 1))
		{
			generatedMember.append("CROSSJOIN").append("(");
			crossjoinParenthesesCount++;
		}

		for (int a = 0; a < numOfSortDataItems; a++) 
		{	
			if ((isUseNonNestedCJ == false) && (a < numOfSortDataItems-1))
			{
				generatedMember.append("CROSSJOIN").append("(");
				crossjoinParenthesesCount++;
			}
			
			DataItem dataItem = sortedDataItems.get(a);
			String resultItemString = resultMap.get(dataItem);	
			Object fromMDXMap = MDXClauseMap.get(resultItemString);
			if (fromMDXMap != null)
			{
				resultItemString = (String)fromMDXMap;
			}
			generatedMember.append(resultItemString);
			
			if (a < numOfSortDataItems- 1)
			{
				generatedMember.append(",");
			}		
		}
		//remove extra comma if needed
		int lastCommaIndex = generatedMember.lastIndexOf(",");
		if (lastCommaIndex >= generatedMember.length() - 2)
		{
			generatedMember.setLength(lastCommaIndex);
		}	

		if (isUseNonNestedCJ == true)
		{
			if (numOfSortDataItems > 1)
			{
				if (numOfSortDataItems > 2)
				{
					generatedMember.append(", ").append(numOfSortDataItems);
				}
				generatedMember.append(")");
			}
		}
		else
		{
			// In nested mode the closing parentheses are added only once more than two characters
			// have been written.
			if (generatedMember.length() > 2)
			{
				for (int i = 0; i < crossjoinParenthesesCount; i++) 
				{
					generatedMember.append(")");
				}
			}
		}
		return generatedMember.toString();
	}
	
	/**
	 * Generate the CURRENTMEMBER expression of the sorted dimensions, crossjoined
	 * with the ordered set of the items that follow the sort index.
	 * @throws MetadataException
	 * @throws GenerationException
	 */
	public static String generateMemberCurrentName(Map<DataItem, String> resultMap, 
			Map<String, String> MDXClauseMap, ArrayList <String>sortNames, 
			ArrayList <DataItem>sortedDataItems, List<DataItem> rowsOrColumns,
			String multipleMeasures, DataSelection businessQuery, boolean isUseNonNestedCJ, 
			int sortIndex, List <Object>sortCriteria, String coreMDXExpression, 
			String specialSortedMeasureDefintion, OLAPValues olapValues, Object sortValueString,
			List <Object>measuresNames, List <Object>memberNames)
	throws MetadataException, GenerationException
	{
		// Two builders run side by side. generatedMemberCurrentName holds the outer crossjoin of
		// {dim.CURRENTMEMBER} sets. generateMemberCurrentNameOrder collects the same CURRENTMEMBER
		// references to start the ORDER tuple, so the sort key combines the current sorted members
		// with the measures and members.
		StringBuilder generatedMemberCurrentName = new StringBuilder();
		StringBuilder generateMemberCurrentNameOrder = new StringBuilder();
		// numSetsInOuterCJ counts the CURRENTMEMBER sets plus the ORDER set. numOfOuterCJ counts
		// the CROSSJOIN calls that must be closed at the end.
		int numSetsInOuterCJ = 0;
		int numOfOuterCJ = 0;
		if (isUseNonNestedCJ)
		{
			generatedMemberCurrentName.append("CROSSJOIN(");
			numOfOuterCJ++;
		}
		for (String sortedDimensionName : sortNames) 
		{
			if (isUseNonNestedCJ == false)
			{
				generatedMemberCurrentName.append("CROSSJOIN(");
				numOfOuterCJ++;
			}
			// The trailing comma separates this set from the next set or from the ORDER that
			// follows.
			generatedMemberCurrentName.append(" {").append(sortedDimensionName).
				append(".CURRENTMEMBER},");
			numSetsInOuterCJ++;
			generateMemberCurrentNameOrder.append(sortedDimensionName).append(
					".CURRENTMEMBER, ");
		}		

		generatedMemberCurrentName.append(" ORDER({");
		numSetsInOuterCJ++;
		int nestedInnerCrossJoins = 0;
		int numSetsInInnerCJ = 0;
		int end = rowsOrColumns.size();
				
		// The ORDER set crossjoins the row or column items after sortIndex. Flat mode opens one
		// CROSSJOIN only when at least two items follow; nested mode opens one before each item
		// except the last.
		if ((isUseNonNestedCJ == true) && (sortIndex < (end-2)))
		{
			generatedMemberCurrentName.append("CROSSJOIN").append("(");
			nestedInnerCrossJoins++;
		}
		for (int x = sortIndex + 1; x < end; x++) 
		{
			if ((isUseNonNestedCJ == false) && (x < (end-1)))
			{
				generatedMemberCurrentName.append("CROSSJOIN").append("(");
				nestedInnerCrossJoins++;
			}
			
			DataItem resultItem = rowsOrColumns.get(x);
			// An item with no role is treated as BACKGROUND. A measure item in an output role is
			// written as the caller's multipleMeasures set instead of its own set.
			Role businessRole = businessQuery.getResultItemRole(resultItem);
			if (businessRole == null)
			{
				businessRole = Role.BACKGROUND;
			}

			if ((resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) &&
				(Role.isOutputResultRole(businessQuery, businessRole)))
			{
				generatedMemberCurrentName.append(multipleMeasures);
				numSetsInInnerCJ++; 
				generatedMemberCurrentName.append(",");
			}
			else
			{
				generatedMemberCurrentName.append("{");
				String resultItemString = resultMap.get(resultItem);
				Object fromMDXMap = MDXClauseMap.get(resultItemString);
				if (fromMDXMap != null)
				{
					resultItemString = (String)fromMDXMap;
				}
				generatedMemberCurrentName.append(resultItemString).append("}");
				numSetsInInnerCJ++; 
				generatedMemberCurrentName.append(",");
			}
		}
		//remove extra comma if needed
		int lastCommaIndex = generatedMemberCurrentName.lastIndexOf(",");
		if (lastCommaIndex >= generatedMemberCurrentName.length() - 2)
		{
			generatedMemberCurrentName.setLength(lastCommaIndex);
		}	

		if ((isUseNonNestedCJ == true) && (numSetsInInnerCJ > 2))
		{
			generatedMemberCurrentName.append(", ").append(numSetsInInnerCJ);
		}
		
		for (int i = 0; i < nestedInnerCrossJoins; i++) 
		{
			generatedMemberCurrentName.append(")");
		}
		generatedMemberCurrentName.append("}");
		// The tuple is the CURRENTMEMBER references followed by the measures and members, for
		// example P.CURRENTMEMBER, M.
		String measuresAndMembers = getMeasuresAndMembers(sortCriteria, coreMDXExpression, 
				specialSortedMeasureDefintion, olapValues, businessQuery, sortValueString,
				measuresNames, memberNames);
		generateMemberCurrentNameOrder.append(measuresAndMembers);
		
		if (generateMemberCurrentNameOrder.length() > 0)
		{
			generatedMemberCurrentName.append(", (").append(generateMemberCurrentNameOrder).append(")");
		}
		// A non-null sort string follows the tuple. Without one, a bare parenthesis closes the
		// ORDER.
		if (sortValueString != null)
		{
			generatedMemberCurrentName.append(sortValueString);
		}
		else
		{
			generatedMemberCurrentName.append(")");
		}
		
		// Flat example with sorted names P and G: CROSSJOIN( {P.CURRENTMEMBER}, {G.CURRENTMEMBER},
		// ORDER({...}, (P.CURRENTMEMBER, G.CURRENTMEMBER, M) plus the sort string, then , 3 ).
		if ((isUseNonNestedCJ == true) && (numSetsInOuterCJ > 2))
		{
			generatedMemberCurrentName.append(", ").append(numSetsInOuterCJ);
		}
		
		for (int i = 0; i < numOfOuterCJ; i++) 
		{
			generatedMemberCurrentName.append(" )");
		}
		return generatedMemberCurrentName.toString();
	}
	

	//Process the sort criteria lists of business query data item
	public static String getMeasuresAndMembers(List <Object>sortCriteria, 
			String coreMDXExpression, String specialSortedMeasureDefintion, 
			OLAPValues olapValues, DataSelection businessQuery, Object sortValueString,
			List <Object>measuresNames, List <Object>memberNames)
			throws GenerationException
	{
		// The tuple body is the measures, wrapped in parentheses when there are several, then a
		// comma and the members joined by a comma and two spaces. Example: measures M1 and M2 with
		// member X give (M1,M2),X.
		StringBuilder measuresAndMembers = new StringBuilder();
		int endOfMembers = memberNames.size();
		int endOfMeasures = measuresNames.size();

		//if there is more than one measure, surround the measures with a
		//second set of parentheses
		if (endOfMeasures > 0)
		{
			// A special sorted measure definition replaces the whole measure list. It is written
			// once, at the first measure with a non-null name, without the wrapping parentheses,
			// and the members are then left out.
			if ((endOfMeasures > 1) && (specialSortedMeasureDefintion == null))
			{
				measuresAndMembers.append("(");
			}
			for (int i = 0; i < endOfMeasures; i++)
			{
				Object obj = measuresNames.get(i);
				String sortNameForMeasure = null;
				// String measures are used as given. Expressions go through buildCoreExpression,
				// which throws unless they are measures, and any other object yields no text.
				if (obj instanceof String)
				{
					sortNameForMeasure = (String)obj;
				}
				else if (obj instanceof ExpressionInterface)
				{
					ExpressionInterface da = (ExpressionInterface) obj;
					sortNameForMeasure = buildCoreExpression(da, businessQuery, olapValues);
				}
				
				if (sortNameForMeasure != null)
				{
					// A name containing &SS or &TT after its first character is refused with a
					// GenerationException. Both callers of this method inside generateMDX catch
					// it.
					if ((sortNameForMeasure.indexOf("&SS") > 0) ||
						(sortNameForMeasure.indexOf("&TT") > 0))
					{
						throw new GenerationException(IQDataServicesResourceBundle.
							getMessageFormatter("BusinessQueryDataBasedSortIllegalSortName.fmt.txt"));						
					}
					if (specialSortedMeasureDefintion != null)
					{
						measuresAndMembers.append(specialSortedMeasureDefintion);
						break;
					}
					else 
					{
						measuresAndMembers.append (sortNameForMeasure);
						if (i < endOfMeasures-1)
						{
							measuresAndMembers.append(",");
						}
					}
					
				}
			}
			
			if ((endOfMeasures > 1) && (specialSortedMeasureDefintion == null))
			{
				measuresAndMembers.append(")");
			}
		}
		//Append the members after the measures
		if (specialSortedMeasureDefintion == null)
		{
			// The comma is written even when there are no members, and the trim below removes it;
			// for example M, becomes M.
			if (endOfMeasures > 0)
			{
				measuresAndMembers.append(",");
			}
			
			for (int i = 0; i < endOfMembers; i++)
			{
				Object memberObject = memberNames.get(i);
				String member = null;
				if (memberObject instanceof String)
				{
					member = (String)memberObject;
				}
				else if (memberObject instanceof ExpressionInterface)
				{
					ExpressionInterface dataItemExpression = (ExpressionInterface) memberObject;
					// Member expressions go through the same buildCoreExpression, so a member
					// expression that is not a measure also throws.
					member = buildCoreExpression(dataItemExpression, businessQuery, olapValues);
				}
				if (member != null)
				{
					if ((member.indexOf("&SS") > 0) ||
							(member.indexOf("&TT") > 0))
					{
							throw new GenerationException(IQDataServicesResourceBundle.
								getMessageFormatter("BusinessQueryDataBasedSortIllegalSortName.fmt.txt"));						
					}
					measuresAndMembers.append(member);
					if (i < endOfMembers-1)
					{
						measuresAndMembers.append (",  ");
					}
				}
			}
		}
		//remove extra comma if needed
		int lastCommaIndex = measuresAndMembers.lastIndexOf(",");
		// The index check guards against an empty builder, where lastIndexOf returns -1 and
		// setLength(-1) would throw.
		if ((lastCommaIndex >= 0) && (lastCommaIndex >= measuresAndMembers.length() - 2))
		{
			measuresAndMembers.setLength(lastCommaIndex);
		}	
	
		return measuresAndMembers.toString();
	}
	
	/**
	 * Splits the criteria entries into the two lists and keeps their order. A nested List sends
	 * expressions to measures and Strings to members. A String[] at position 0 supplies measures
	 * and one at position 1 supplies members, skipping null entries; a String[] anywhere else is
	 * ignored. A bare expression counts as a measure and a bare String as a member. Results are
	 * appended, and the only caller passes fresh lists.
	 */
	private static void buildMemberAndMeasureLists(List <Object>sortCriteria, 
			List <Object>measuresNames, List <Object>memberNames)
	{
		for (int count = 0; count < sortCriteria.size(); count++)
		{
			Object obj = sortCriteria.get(count);
			if (obj instanceof List)
			{
				List<Object> listObj = (List<Object>) obj;
				for (Object objectInList : listObj)
				{
					if (objectInList instanceof ExpressionInterface) {
						measuresNames.add(objectInList);
					} else if (objectInList instanceof String) {
						memberNames.add(objectInList);
					}
				}
			}
			else if (obj instanceof String[])
			{
				if (count == 0)
				{
					String[] measures = (String[])sortCriteria.get(0);
					if (measures.length > 0)
					{
						for (String measureFromMeasures : measures)
						{
							if (measureFromMeasures != null)
							{
								measuresNames.add(measureFromMeasures);
							}
						}
					}
				}
				else if ((count == 1) && (obj instanceof String[]))
				{
					String[] members = (String[])sortCriteria.get(1);
					if (members.length > 0)
					{
						for (String memberFromMembers : members)
						{
							if (memberFromMembers != null)
							{
								memberNames.add(memberFromMembers);
							}
						}
					}
				}
			}
			
			if (obj instanceof ExpressionInterface)
			{
				measuresNames.add(obj);
			}
			else if (obj instanceof String)
			{
				memberNames.add(obj);
			}
		}
	}
}
