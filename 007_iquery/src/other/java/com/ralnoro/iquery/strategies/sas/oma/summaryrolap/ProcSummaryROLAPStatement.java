package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcSummaryROLAPStatement extends AbstractROLAPSASStatement
{
	private String _summaryTableName;
	//Aggregation function name map.
	private static Map _procSummaryFunctionNames = new HashMap(9);
	private static Map _procSummaryFunctionNameStrings = new HashMap(9);

	/**
	 * The placeholders are {0} the input table, {1} the class list, {2} the var list, {3} the
	 * output table, {4} the statistics and {5} the NWAY option or nothing. The missing
	 * option keeps missing class values as groups.
	 */
	protected static String procSummaryTemplate = 
		"\nPROC SUMMARY data={0} missing{5};\n" +
		"class {1};\n" + 
		"var {2};\n" + 
		"output out={3}(drop=_freq_) {4};" +
		"run;\n";

	static 
	{
		_procSummaryFunctionNames.put(FunctionNameID.AVG, "MEAN");
		_procSummaryFunctionNames.put(FunctionNameID.COUNT, "N");
		_procSummaryFunctionNames.put(FunctionNameID.FREQ, "N");
		_procSummaryFunctionNames.put(FunctionNameID.MAX, "MAX");
		_procSummaryFunctionNames.put(FunctionNameID.MEAN, "MEAN");
		_procSummaryFunctionNames.put(FunctionNameID.MIN, "MIN");
		_procSummaryFunctionNames.put(FunctionNameID.N, "N");
		_procSummaryFunctionNames.put(FunctionNameID.NMISS, "NMISS");
		_procSummaryFunctionNames.put(FunctionNameID.SUM, "SUM");
		_procSummaryFunctionNames.put("AVG", "MEAN");
		_procSummaryFunctionNames.put("COUNT", "N");
		_procSummaryFunctionNames.put("FREQ", "N");
		_procSummaryFunctionNames.put("MAX", "MAX");
		_procSummaryFunctionNames.put("MEAN", "MEAN");
		_procSummaryFunctionNames.put("MIN", "MIN");
		_procSummaryFunctionNames.put("N", "N");
		_procSummaryFunctionNames.put("NMISS", "NMISS");
		_procSummaryFunctionNames.put("SUM", "SUM");
	}
	
	public ProcSummaryROLAPStatement(DataSelection selection,
									  ROLAPBuilderInformation info,
									  String baseTable,
									  final String summaryTableName)
		throws GenerationException
	{
		super(selection, baseTable, info);
		_summaryTableName = summaryTableName;
	}
	
	public void prepareSQL() throws GenerationException
	{
		// Validation runs first, so an empty measure or category list throws before any text is
		// appended.
		checkIsValid();
		
		_stringBuff.append(generateProcSummary());
	}
	
	private String generateProcSummary() throws GenerationException
	{
		// The var list and the statistics both skip the same items through skipItem, which keeps
		// them consistent.
		final String intoStatement = makeVarStatement();
		
		String[] params = new String[]{
			_baseTableName,
			makeClassStatement(),
			intoStatement,
			// a name without a library goes to WORK
			(_summaryTableName.indexOf('.') < 0 ? "work." : "") + _summaryTableName,
			makeStatisticsStatement(),
			useNWay(_dataSelection, _rolapInfo, new ROLAPFilterAndRankExaminer(_dataSelection)) ? " NWAY" : ""};
	
		return MessageFormat.format(procSummaryTemplate, params);
	}
	
	private String makeVarStatement()
	{
		String buff = "";
		Iterator itr = getMeasureItems().iterator();
		while (itr.hasNext())
		{
			DataItem item = (DataItem)itr.next();
			if (skipItem(item))
			{
				continue;
			}
			// Each ID gets a leading space. An empty list yields "".
			buff = buff + " " + item.getResultSetID();
		}
		return buff;
	}
	
	protected boolean skipItem(DataItem item)
	{
		// Fraction-of-total items are left out of both the var list and the statistics.
		if(FractionOfTotalUtil.isFractionOfTotalItem(item))
		{
			return true;
		}
		return false;
	}
	
	private String makeClassStatement()
	{
		String buff = "";
		Iterator itr = getCategoryItems().iterator();
		while (itr.hasNext())
		{
			DataItem item = (DataItem)itr.next();
			buff = buff + " " + item.getResultSetID();
		}
		return buff;
	}

	/**
	 * Requires at least one measure and at least one category.
	 */
	private void checkIsValid() throws GenerationException
	{
		if ((this.getMeasureItems().size() > 0 && this.getCategoryItems().size() > 0))
		{
			return;
		}
		throw new GenerationException(
			IQDataServicesResourceBundle.getStringResource(
				"ROLAPBuilderInformation.checkIsValid.atLeastOneMeasure.txt"));
	}

	private String makeStatisticsStatement() throws GenerationException
	{
		StringBuffer buff = new StringBuffer();
		Iterator itr = getMeasureItems().iterator();
		while (itr.hasNext())
		{
			DataItem item = (DataItem)itr.next();
			if (skipItem(item))
			{
				continue;
			}
			
			String function = extractDataItemFunction(item);

			// Each statistic keeps the result set ID as its output name, for example SUM(x)=x.
			buff.append(
				function + "(" +
				item.getResultSetID() + ")=" +
				item.getResultSetID() + " " );
		}
		return buff.toString();
	}

	private String extractDataItemFunction(DataItem item) throws GenerationException
	{
		Function fnType = item.getAggregationType();
		if (fnType == null)
		{
			throw new GenerationException(IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPStatement.extractDataItemFunction.noFunction.txt", new Object[]{item.getLabel()}));
		}
		
		FunctionNameID id = fnType.getFunctionNameID();
		// Without an ID the function cannot be looked up.
		if (id == null)
		{
			throw new ROLAPGenerationException(IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPStatement.makeStatisticsStatement.invalidFunction.txt", new Object[]{item.getLabel(), id}));
		}
		String functionName = getProcSummaryFunctionName(fnType.getFunctionNameID());
		if (functionName != null)
		{
			return functionName;
		}
		throw new ROLAPGenerationException(IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPStatement.makeStatisticsStatement.invalidFunction.txt", new Object[]{item.getLabel(), fnType.getNameID()}));
	}

	/**
	 * Returns null for an ID that is not mapped. extractDataItemFunction turns that null into an
	 * exception.
	 */
	public synchronized static String getProcSummaryFunctionName(FunctionNameID functionNameId)
	{
		return (String) _procSummaryFunctionNames.get(functionNameId);
	}

	/**
	 * NWAY makes PROC SUMMARY output only the crossing of all CLASS variables, with no lower-level
	 * subtotal rows. So every check below returns false as soon as something needs those lower
	 * rows: a category not on row or column, subtotal filters or ranks, fraction-of-total items,
	 * totals on an axis, or hierarchical sorting.
	 */
	public static boolean useNWay(DataSelection dataSelection,
					ROLAPBuilderInformation rolapInfo, ROLAPFilterAndRankExaminer filterExaminer)
	throws GenerationException 
    {
		
		List categories = rolapInfo.getCategoryItems();
			
		for (int c = 0; c < categories.size(); c++)
		{
		  DataItem category = (DataItem)categories.get(c);
  
  //		          Check if each of the category items is in row or column
		  Role role = null;
		  try
		  {
			role =  dataSelection.getResultItemRole(category);
		  }
		catch (MetadataException e)
		{
			// Only the localized message of the metadata error is carried into the
			// GenerationException.
			throw new GenerationException(e.getLocalizedMessage());
		}
		
		  if (!Role.isOutputResultRole(dataSelection,role))
		  { // Cannot use NWAY- it's not a row/column item.
			return false;
		  }
		}
		if (filterExaminer.hasPostAggregatedSubtotalFilters()) 
		{
					return false;
		}

	    int maxType = rolapInfo.getMaxTotalTypes();

	// Get the "filter Types(row/column) from the rolapInfo 
	//and check if the filterType is the highest one.
		List postAggRCFilters = filterExaminer.getPostAggregationRowColumnFilters();
		for (int i = 0; i < postAggRCFilters.size(); i++)
		{
		    BusinessQueryDataBasedFilter bqdbf = (BusinessQueryDataBasedFilter)postAggRCFilters.get(i);
		
			AxisTupleCriteria axisTupleCriteria;
			try
			{
				axisTupleCriteria = new AxisTupleCriteria(rolapInfo, bqdbf.getLeftExpression());
			  int type = axisTupleCriteria.makeRowColumnType();
			  // A filter whose row/column type is below the highest type addresses a subtotal
			  // level that NWAY would not produce.
			  if(type < maxType)
			  {
					return false;
			  }
			}
			catch (MetadataException e)
			{
				throw new GenerationException(e.getLocalizedMessage());
			}
			
		}
		
		// A subtotal rank prevents the use of NWAY.
		DataItem subTotalRankCategory = filterExaminer.getSubtotalRankCategory(null);
	    if (subTotalRankCategory != null)
	    {			
						return false;
	    }
	   if ( filterExaminer.getRowColumnRankFilter() !=null )
	   {
	      BusinessQueryRankFilter tupleRank = filterExaminer.getRowColumnRankFilter();
	
	      List rcRankQualifiers = filterExaminer.getRowColumnRankFilter().getRankQualifiers();
          try
          {
    		  AxisTupleCriteria axisTupleCriteria = new AxisTupleCriteria(rolapInfo, rcRankQualifiers);
    	
    	      // Stays 0 for rank types other than "Percent" and "Count", so such a rank turns NWAY
    	      // off whenever maxType is above 0.
    	      int type = 0;
    	      if ("Percent".equals(tupleRank.getRankType()))
    	      {
    			type =  ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(axisTupleCriteria.getCategoriesWithNonTotalValueCriteria(), rolapInfo);
    	      }
    	      else
    	      if ("Count".equals(tupleRank.getRankType()))
    	      {
    			type = axisTupleCriteria.makeRowColumnType();
    	      	
    	      	
    	      }
    		  if(type < maxType)
    		  {
					return false;
    		  }           	  
           }
          catch (MetadataException e)
          {
          	throw new GenerationException(e.getLocalizedMessage());
          }
       
	   }
	
		List selectedItems = dataSelection.getSelectedItems();
		for (int i = 0; i < selectedItems.size(); i++)
		{
		  SelectedItem selectedItem = (SelectedItem)selectedItems.get(i);
		
          DataItem resultItem = selectedItem.getItem();
				// Fraction-of-total values are computed against totals, which NWAY output would
				// not contain.
				if ( FractionOfTotalUtil.isFractionOfTotalItem(resultItem) || 
                     FractionOfTotalUtil.isFractionOfGrandTotalItem(resultItem))
					   {
						return false;
					   }
		}
	
//		NWAY is not used when either axis has totals.
		ROLAPBuilderInformation.AxisInformation columnAxisInfo = rolapInfo.new AxisInformation(0);
		ROLAPBuilderInformation.AxisInformation rowAxisInfo = rolapInfo.new AxisInformation(1);
		
		boolean hasAllTotalsCol = columnAxisInfo.hasAllTotals();
		boolean hasSubTotalsCol = columnAxisInfo.hasSubTotals();
		boolean hasGrandTotalsCol = columnAxisInfo.hasGrandTotals();
		boolean hasTotalsCol = columnAxisInfo.hasTotals();
				if (hasAllTotalsCol || hasSubTotalsCol || hasGrandTotalsCol || hasTotalsCol )
				{
				return false;
				}
		
		
		boolean hasAllTotalsRow = rowAxisInfo.hasAllTotals();
		boolean hasSubTotalsRow = rowAxisInfo.hasSubTotals();
		boolean hasGrandTotalsRow = rowAxisInfo.hasGrandTotals();
		boolean hasTotalsRow = rowAxisInfo.hasTotals();
				if (hasAllTotalsRow || hasSubTotalsRow || hasGrandTotalsRow || hasTotalsRow )
				{
				return false;
				}

//		NWAY is not used with hierarchical sorting on the row or column axis.
		
		BusinessQueryActionType rowSortDir = dataSelection.getSortDirection(Role.ROW);
		BusinessQueryActionType colSortDir = dataSelection.getSortDirection(Role.COLUMN);
	
		if((rowSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING ||rowSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING)||
		  (colSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING ||colSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING))
			{
			return false;
			}
		return true;
	}
}
