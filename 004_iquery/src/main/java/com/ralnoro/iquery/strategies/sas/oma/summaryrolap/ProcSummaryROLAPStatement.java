/*
 * Builds the SAS PROC SUMMARY step for ROLAP that summarizes a base table into a WORK output
 * table. The constructor decides once whether NWAY can be added and fixes the MessageFormat
 * template. prepareSQL then validates the items and fills the template's six slots: a CLASS list
 * from the category items, a VAR list and matching statistic clauses from the measure items
 * (fraction-of-total measures are left out), the output name, and a perform-step macro. The result
 * is appended to the inherited buffer. The static useNWay checks category roles, filters, ranks,
 * fraction items, axis totals and hierarchical sorts, and the first match disables NWAY.
 */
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

/**
 * This class generates a PROC SUMMARY statement specifically for ROLAP.
 */

public class ProcSummaryROLAPStatement extends AbstractROLAPSASStatement {

    private String _summaryTableName;

    private String _statementTemplate;

    /**
     * Maps aggregation IDs to PROC SUMMARY statistic keywords. Each function is keyed both by its
     * FunctionNameID constant and by its string ID. COUNT, FREQ and N all become N, and AVG
     * becomes MEAN. Lookups in getProcSummaryFunctionName use the FunctionNameID key.
     */
    private static Map _procSummaryFunctionNames = new HashMap(9);
    private static Map _procSummaryFunctionNameStrings = new HashMap(9);
    
	/**
	 * Default for the IQ.UserNWAY system property read in the constructor. Boolean.valueOf yields
	 * true only for "true" in any letter case, so any other value turns NWAY off for every
	 * statement.
	 */
	private static String USE_NWAY_DEFAULT = "true";

    static {
        _procSummaryFunctionNames.put(FunctionNameID.AVG, "MEAN"); // What about "AVG"?
        _procSummaryFunctionNames.put(FunctionNameID.COUNT, "N");
        _procSummaryFunctionNames.put(FunctionNameID.FREQ, "N");
        _procSummaryFunctionNames.put(FunctionNameID.MAX, "MAX");
        _procSummaryFunctionNames.put(FunctionNameID.MEAN, "MEAN");
        _procSummaryFunctionNames.put(FunctionNameID.MIN, "MIN");
        _procSummaryFunctionNames.put(FunctionNameID.N, "N");
        _procSummaryFunctionNames.put(FunctionNameID.NMISS, "NMISS");
        _procSummaryFunctionNames.put(FunctionNameID.SUM, "SUM");
        
        // Also key the same info by the unique string ID.
        _procSummaryFunctionNames.put("AVG", "MEAN"); // What about "AVG"?
        _procSummaryFunctionNames.put("COUNT", "N");
        _procSummaryFunctionNames.put("FREQ", "N");
        _procSummaryFunctionNames.put("MAX", "MAX");
        _procSummaryFunctionNames.put("MEAN", "MEAN");
        _procSummaryFunctionNames.put("MIN", "MIN");
        _procSummaryFunctionNames.put("N", "N");
        _procSummaryFunctionNames.put("NMISS", "NMISS");
        _procSummaryFunctionNames.put("SUM", "SUM");
    }

    

    /**
     * A summary statement that examines the filters and ranks of the data selection itself.
     */
    public ProcSummaryROLAPStatement(DataSelection dataSelection, ROLAPBuilderInformation rolapInfo,
                                    String baseTableName, String summaryTableName)
        throws GenerationException
    {
        // Builds the filter and rank examiner from the same data selection, so NWAY is judged on
        // the filters and ranks of the selection being summarized.
        this(dataSelection, rolapInfo, baseTableName, summaryTableName, new ROLAPFilterAndRankExaminer(dataSelection));
    }

    /**
     * Constructor that creates a summary ROLAP statement and populates it from
     * the data selection and ROLAPBuilderInformation objects for this instruction.
     */
    public ProcSummaryROLAPStatement(DataSelection dataSelection,
                                    ROLAPBuilderInformation rolapInfo,
                                    String baseTableName, String summaryTableName, 
                                    ROLAPFilterAndRankExaminer filterExaminer)
        throws GenerationException
    {
        super(dataSelection,baseTableName,rolapInfo);
        
        _summaryTableName = summaryTableName;
		
		// The property is read at construction time, so the NWAY choice is fixed per instance
		// before prepareSQL ever runs.
		boolean isUseNway  = Boolean.valueOf(System.getProperty("IQ.UserNWAY",USE_NWAY_DEFAULT)).booleanValue();
		
		String nwayString = "";
		if(isUseNway)
		{
			// Yields " NWAY" with its leading space, or "" when any condition in useNWay rules it
			// out.
			nwayString = getNWayString(dataSelection,rolapInfo,filterExaminer);
		}
       

        // Puts the optional " NWAY" right after MISSING and before the semicolon that ends the
        // PROC statement. An example is "PROC SUMMARY data=rs0 missing NWAY;". The "(drop=_freq_)"
        // option drops PROC SUMMARY's frequency column from the output table in the WORK library.
        _statementTemplate = new StringBuffer().append(
    			"\nPROC SUMMARY data={0} missing")
    			.append(nwayString)
    			.append(";\n")
    			.append( "class {1};\n")
				.append("var {2};\n")
				.append("output out=work.{3}")
    			.append("(drop=_freq_) ")
				.append("{4};run;\n\n{5}\n").toString();
    }
    
    

    /**
     * Prepare the SQL for ROLAP by populating the SQL string buffer.
     */
    public void prepareSQL()
        throws GenerationException
    {
        // Validation runs before anything is appended, so a failing selection leaves _stringBuff
        // unchanged.
        checkIsValid();
        _stringBuff.append(generateProcSummary());


    }

    private String generateProcSummary()
        throws GenerationException
    {
        // One entry per placeholder {0} through {5} in _statementTemplate.
        String [] procSummaryArgs = new String[6];
        
        String varStatement =  makeVarStatement();
        
        // {0} is the base table name ie: rs0
        procSummaryArgs[0] = _baseTableName;

        // {1} is the output class statement 
        procSummaryArgs[1] = makeClassStatement();
        
        // {2} is the input Variable statement
        procSummaryArgs[2] = varStatement;

        // {3} is the output table name
        procSummaryArgs[3] = _summaryTableName;

        // {4} is the output Statistics statement 
        procSummaryArgs[4] = makeStatisticsStatement();
        
        // {5} is the perform step macro
        procSummaryArgs[5] = ROLAPStepGenerationUtil.generatePerformStepMacro(_summaryTableName);
        
        // Example: base rs0, categories A and B, one SUM measure X, output S, with NWAY allowed.
        // This gives "PROC SUMMARY data=rs0 missing NWAY;", "class  A B;", "var  X;" and "output
        // out=work.S(drop=_freq_) SUM(X)=X ;run;". The double spaces come from each builder's
        // leading space.
        return MessageFormat.format(_statementTemplate,procSummaryArgs);
    }


    /**
     * Returns "" when every measure is skipped or none exist; otherwise each result-set ID is
     * preceded by a space, e.g. " X Y".
     */
    private String makeVarStatement()
    {
        String statement = "";
        
        Iterator iter = getMeasureItems().iterator();
        DataItem dataItem;
        while (iter.hasNext())
        {
            dataItem = (DataItem)iter.next();
            if(skipItem(dataItem))
            {
            	continue;
            }
           
            statement = new StringBuffer().append(statement).append(" ").append(dataItem.getResultSetID()).toString();

            
        }
        return statement;
    }


    
    
    /**
     * Shared by makeVarStatement and makeStatisticsStatement, so the VAR list and the statistic
     * clauses always name the same measures. Subclasses can override it to drop more items.
     */
    protected boolean skipItem(DataItem item)
    {
    	if (FractionOfTotalUtil.isFractionOfTotalItem(item))
    	{
    		return true;
    	}
        return false;
    }
    

    /**
     * Every category item is included with no skipping; the output has the same leading-space form
     * as the VAR list.
     */
    private String makeClassStatement()
    {
        String statement = "";
        Iterator iter = getCategoryItems().iterator();
        DataItem dataItem;
        while (iter.hasNext())
        {
            dataItem = (DataItem)iter.next();
           
            statement = new StringBuffer().append(statement).append(" ").append(dataItem.getResultSetID()).toString();
        }
        return statement;
    }

    /**
     * Requires at least one non-skipped measure and at least one category. Either one missing
     * raises the same atLeastOneMeasure message.
     */
    private void checkIsValid()
        throws GenerationException
    {
        // Fraction-of-total measures don't count, because skipItem drops them from the VAR and
        // statistics lists.
        if (makeVarStatement().length() > 0 && getCategoryItems().size() > 0)
        {
            return;
        }
        else
        {
            // Here, we should give an error message that makes more sense
            // but for now, we'll do fine with this message...
            throw new GenerationException(
                IQDataServicesResourceBundle.getStringResource
                ("ROLAPBuilderInformation.checkIsValid.atLeastOneMeasure.txt"));
        }
    }

    /**
     * Each kept measure becomes "STAT(id)=id ", so the summary column keeps the input column's
     * name. For example, a MEAN measure X gives "MEAN(X)=X ".
     */
    private String makeStatisticsStatement()
        throws GenerationException

    {
        StringBuffer buffer = new StringBuffer();
        
        Iterator iter = getMeasureItems().iterator();
        DataItem dataItem;
        while (iter.hasNext())
        {
            dataItem = (DataItem)iter.next();
            if(skipItem(dataItem))
            {
            	continue;
            }
            String functionNameId = extractDataItemFunction(dataItem);
            buffer.append(new StringBuffer().append(functionNameId).append("(").append(dataItem.getResultSetID()).append(")=").append(dataItem.getResultSetID()).append(" ").toString());
            
        }
        return buffer.toString();
    }


    /**
     * Fails in three ways. No aggregation gives a GenerationException naming the item label. A
     * null FunctionNameID, or one with no PROC SUMMARY keyword, gives a ROLAPGenerationException.
     */
    private String extractDataItemFunction(DataItem item) 
    throws GenerationException
	{
		Function itemFunction = item.getAggregationType();

        // use bundle to make message String
        // Throw Generation Exception
        if ( itemFunction == null)
	    {
            throw new GenerationException( 
                IQDataServicesResourceBundle.getMessageString
                ("ProcSummaryROLAPStatement.extractDataItemFunction.noFunction.txt",
                	 new Object [] {item.getLabel()}));
	    }

		FunctionNameID functionNameId = itemFunction.getFunctionNameID();
		
	    // use bundle to make message String
        // Throw ROLAP Generation Exception
        if ( functionNameId == null)
	    {
            throw new ROLAPGenerationException( 
                IQDataServicesResourceBundle.getMessageString
                ("ProcSummaryROLAPStatement.makeStatisticsStatement.invalidFunction.txt",
                	 new Object [] {item.getLabel(), functionNameId}));
	    }


		// Re-reads the ID from the function; a null result means the map has no keyword for it,
		// e.g. a function outside the nine listed.
		String summaryFunction = getProcSummaryFunctionName(itemFunction.getFunctionNameID());

	     // use bundle to make message String
        // Throw ROLAP Generation Exception
        if (summaryFunction == null)
	    {
            throw new ROLAPGenerationException( 
                IQDataServicesResourceBundle.getMessageString
                ("ProcSummaryROLAPStatement.makeStatisticsStatement.invalidFunction.txt",
                	 new Object [] {item.getLabel(), itemFunction.getNameID()}));
	    }
		
		return summaryFunction;
	}

    /**
     * Only reads the map, which is written solely in the static initializer; returns null for
     * unmapped IDs.
     */
    public synchronized static String getProcSummaryFunctionName(FunctionNameID functionNameId)
    {
		return (String)_procSummaryFunctionNames.get(functionNameId);
    }

	public static String getNWayString(DataSelection dataSelection,ROLAPBuilderInformation rolapInfo, ROLAPFilterAndRankExaminer filterExaminer) throws GenerationException
	{
		boolean isNwayUsable = useNWay(dataSelection,rolapInfo,filterExaminer);
		String nwayString = "";
		if(isNwayUsable)
		{
			nwayString = " NWAY";
		}
		return nwayString;
	}

	/**
	 * Returns false at the first condition that rules NWAY out and true only when every check
	 * passes. NWAY makes PROC SUMMARY output only the full crossing of all CLASS variables, so
	 * anything needing partial-level rows must prevent it.
	 */
	public static boolean useNWay(DataSelection dataSelection,
					ROLAPBuilderInformation rolapInfo, ROLAPFilterAndRankExaminer filterExaminer)
	throws GenerationException 
    {
		
		List categories = rolapInfo.getCategoryItems();
			
		// Every category must play an output (row or column) role; a single category in another
		// role disables NWAY.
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
			// Only the localized message of the MetadataException is carried into the
			// GenerationException.
			throw new GenerationException(e.getLocalizedMessage());
		}
		
		  if (!Role.isOutputResultRole(dataSelection,role))
		  { // Cannot use NWAY- it's not a row/column item.
			return false;
		  }
		}
		// Post-aggregation subtotal filters need subtotal rows, which NWAY would suppress.
		if (filterExaminer.hasPostAggregatedSubtotalFilters()) 
		{
					return false;
		}

	    // Highest total type, the upper bound that filter and rank types are compared against
	    // below.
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
			  // A row/column filter whose type is below the maximum refers to a partial crossing,
			  // so NWAY is not allowed.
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
	    // A category found for a subtotal rank means that rank needs subtotal rows.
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
    	
    	      int type = 0;
    	      // "Percent" ranks take the summed total type of categories with non-total value
    	      // criteria, and "Count" ranks take the row/column type. Any other rank type leaves
    	      // type at 0, which disables NWAY whenever maxType is positive.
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
		// Fraction-of-total and fraction-of-grand-total items need totals that NWAY output would
		// lack, so their presence anywhere in the selection disables it.
		for (int i = 0; i < selectedItems.size(); i++)
		{
		  SelectedItem selectedItem = (SelectedItem)selectedItems.get(i);
		
          DataItem resultItem = selectedItem.getItem();
				if ( FractionOfTotalUtil.isFractionOfTotalItem(resultItem) || 
                     FractionOfTotalUtil.isFractionOfGrandTotalItem(resultItem))
					   {
						return false;
					   }
		}
	
//		NWAY is not used when either axis has totals.
		ROLAPBuilderInformation.AxisInformation columnAxisInfo = rolapInfo.new AxisInformation(0);
		// Index 0 is taken as the column axis and index 1 as the row axis; both must be free of
		// every kind of total.
		ROLAPBuilderInformation.AxisInformation rowAxisInfo = rolapInfo.new AxisInformation(1);
		
		// Any one of these four total flags on the column axis is enough to reject NWAY.
		boolean hasAllTotalsCol = columnAxisInfo.hasAllTotals();
		boolean hasSubTotalsCol = columnAxisInfo.hasSubTotals();
		boolean hasGrandTotalsCol = columnAxisInfo.hasGrandTotals();
		boolean hasTotalsCol = columnAxisInfo.hasTotals();
				if (hasAllTotalsCol || hasSubTotalsCol || hasGrandTotalsCol || hasTotalsCol )
				{
				return false;
				}
		
		
		// Same four checks repeated for the row axis.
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
		// Hierarchical ascending or descending sorting on either axis also rules NWAY out.
		BusinessQueryActionType colSortDir = dataSelection.getSortDirection(Role.COLUMN);
	
		if((rowSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING ||rowSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING)||
		  (colSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING ||colSortDir == BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING))
			{
			return false;
			}
		// Reached only when all checks above passed.
		return true;
	}
}
