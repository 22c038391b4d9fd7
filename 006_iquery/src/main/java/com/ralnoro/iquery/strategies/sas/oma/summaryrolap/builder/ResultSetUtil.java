package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder;

import com.ralnoro.MissingValues;
import com.ralnoro.iquery.execution.instructions.AbstractExecutionInstruction;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.LocaleInstruction;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.ResultSetUpdateInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.transforms.ObjectToStringTransform;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A ResultSetUtil is a collection of static methods that help read result sets returned by 
 * the Summary ROLAP Server and execute the SQL that creates them.
 */
public class ResultSetUtil
{
	/** A String inserted when the actual string is empty after stripping trailing spaces		*/
	public static final String BLANK_VALUE = " ";
	/**
	 * Stands for a missing value both for null data and for every subtotaled category value.
	 */
	public static final String MISSING_VALUE = ObjectToStringTransform.defaultInstance.transform(MissingValues.Dot).toString();


	private static final Logger _logger = LogManager.getLogger(ResultSetUtil.class);
	
	
	/**
	 * This method reads the category values of the current row of the result set
	 * into the tuple element names and labels, using MISSING_VALUE for
	 * subtotaled values.
	 * @param tuplesRS is ResultSet retrieved from the database by querying
     * with a category set query
	 * @param tupleElementNames - is a string array that will be filled with the names read from the row
	 * @param tupleElementLabels - is a string array that will be filled with the labels read from the row
	 * @param valueCount - the number of category columns from which to read names
	 * @param totalTypeValue - a number representing whether the total is included or excluded for a given total column
     * @param axisInfo the axis information needed to calculate total types
     * @throws SQLException 
	 */
	public static void readTupleValues   ( ResultSet tuplesRS
										 , String[] tupleElementNames
										 , String[] tupleElementLabels
										 , int valueCount
                                         , int totalTypeValue
                                         , ROLAPBuilderInformation.AxisInformation axisInfo )
    throws SQLException
	{
        // Appended to only at debug level, so it stays empty otherwise.
        StringBuffer message = new StringBuffer();

        if (_logger.isDebugEnabled())
        {
            message.append ("axis = " +  axisInfo.getAxisIndex() + ", ");
            message.append ("categoryCount = " + valueCount + ", ");
        }

        // Must hold at least valueCount items, one per category column read below.
        List<DataItem> categoryItems = axisInfo.getCategoryDataItems();
        
	
		for (int valueIndex = 0; valueIndex < valueCount; valueIndex++)
		{

        	DataItem category = categoryItems.get( valueIndex );

            if (_logger.isDebugEnabled())
            {
                message.append ("valueIndex = " + valueIndex + ", ");
                message.append ("type = " + totalTypeValue + ", ");
            }

            // Column indices are one based
			String value = tuplesRS.getString (valueIndex + 1);
			
			// Determine if this is a subtotaled value.
			boolean isTotal = ROLAPUtil.isTotalValue (value, totalTypeValue, category, axisInfo);
			
	        if ( isTotal )
	        {
	        	// The raw value of a totaled column is discarded. Every subtotaled category reads
	        	// as MISSING_VALUE.
	        	String subtotalName = handleSubtotal (value);
	        	tupleElementNames[valueIndex] = subtotalName;
	        	tupleElementLabels[valueIndex] = subtotalName;
	        	
                if ( _logger.isDebugEnabled() )
                {
                	message.append( "B: SubtotaledCategory = " + tupleElementNames[valueIndex] + ", ");
                }
	        }
	        else
	        {
		        String newValue = handleMissing (value);
	            tupleElementNames[valueIndex] = newValue;
	            tupleElementLabels[valueIndex] = newValue;

	            if ( _logger.isDebugEnabled() )
	            {
                    // All low valueCount bits are set, which is a row with no totaled column. For
                    // example, valueCount 3 gives 7, and only that value is logged as a detail
                    // row.
                    int nonTotalType = ( 0XFFFFFFFF >>> (32 - valueCount) );
	            	message.append( "nonTotalType = " + nonTotalType + ", ");
	            	if ( totalTypeValue == nonTotalType )
	            	{
	            		message.append( "A: DetailCategory = " + tupleElementNames[valueIndex] + ", ");
	            	}
	            	else
	            	{
	            		message.append( "C: GroupByCategory = " + tupleElementNames[valueIndex] + ", ");
	            	}
	            }
	        }
		}
		if (_logger.isDebugEnabled())
		{
            message.append("\n");
            _logger.debug(message.toString());
            _logger.debug("-------------------------------------------------");
		}
	}

    public static int readTypeValue (ResultSet rs, int categoryCount) throws SQLException
    {
        // The total type column follows the category columns. For example, with 3 categories it is
        // read from column 4.
        return rs.getInt (categoryCount + 1);
    }

	
    /**
     * Never returns null or an empty string. Null becomes MISSING_VALUE and an all-space value
     * becomes BLANK_VALUE.
     */
    public static String handleMissing (String value)
	{
		if (value == null)
			{return MISSING_VALUE;}
		
		// For example, "ab  " becomes "ab", while "   " becomes "" and is then replaced by
		// BLANK_VALUE.
		String stripped = stripTrailingSpaces( value );
		if ( stripped.length() > 0 )
			{ value = stripped; }
		else
			{ value = BLANK_VALUE; }
		return value;
	}

    
	/**
	 * This utility method strips all of the space characters from the end of the
	 * input String and returns a new String.
	 *
	 * @param str the input String to be stripped
	 * @return a new String with space characters removed from the end
	 */
	private static String stripTrailingSpaces (final String str) 
    {
        char[] cstr = str.toCharArray ();

        // Find the end of the string
        int index;
        // Character.isSpaceChar matches Unicode space separators only, so trailing tabs and line
        // breaks are kept.
        for (index = cstr.length - 1; index >= 0; index--)
        {
            char ch = cstr[index];
            if (!Character.isSpaceChar (ch))
            {
            	break;
            }
        }

        // A negative index means the input was empty or held only spaces.
        if (index < 0)
        	{ return ""; }

        return new String (cstr, 0, index + 1);
    }


	public static String handleSubtotal(String value)
	{
		// Ignores its argument, so every subtotal is shown the same way.
		return MISSING_VALUE;
	}
	
	
	/**
     * This method is used to modify the query string that is to be executed, so that
     * it will create a temporary table (that is then selected from).  The temporary
     * table is created with a partial name, to which an index is added to get
     * a unique table name. 
     * @param sqlString - the string that contains the SQL to be executed
     * @param executionContext - a reference to the overall execution context object.
     * @param tableIndex - an index value to make the table temporaries unique within the
     * document.
     * @return the newly created result set.
     * @throws ExecutionException 
     */
    public static ResultSet executeSQL (   String sqlString
            , ExecutionContext executionContext
            , int tableIndex
    		, boolean isDual
    		)
    throws ExecutionException
    {
        // Appends the index to the template, so tableIndex 2 creates "%DATA%_2". No locale change
        // is made and no data selection is passed.
        return executeSQL(sqlString, executionContext, "%DATA%_" + tableIndex, "%DATA%", isDual, false, null);
    }

    /**
     * This method is used to modify the query string that is to be executed, so that
     * it will create a temporary table (that is then selected from).
     * @param sqlString - the string that contains the SQL to be executed.
     * @param executionContext - a reference to the overall execution context object.
     * @param databaseTable - the name of the table to be created.
     * @param nameTemplate - the table name template.
     * @return the newly created result set.
     * @throws ExecutionException
     */
    public static ResultSet executeSQL (String sqlString, 
    		ExecutionContext executionContext,
    		String databaseTable, 
    		String nameTemplate,
    		boolean isDual)
    throws ExecutionException
    {
        return executeSQL(sqlString, executionContext, databaseTable, nameTemplate, isDual, false, null);
    }

    public static ResultSet executeSQL (String sqlString, 
    		ExecutionContext executionContext,
    		String databaseTable, 
    		String nameTemplate,
    		boolean isDual, boolean setLocale, DataSelection dataSelection)
    throws ExecutionException
    {
        ResultSetInterface result = execute( sqlString
                                           , executionContext
                                           , databaseTable
                                           , nameTemplate
                                           , isDual
                                           , setLocale
                                           , dataSelection);
        // The cast throws ClassCastException if the returned object is not a java.sql.ResultSet.
        ResultSet resultSet = (ResultSet)result.getResultSet();
        
        return resultSet;
    }
    
    public static ResultSetInterface execute (String sqlString, 
    		ExecutionContext executionContext,
    		String databaseTable, 
    		String nameTemplate,
    		boolean isDual, boolean setLocale, DataSelection dataSelection)
    throws ExecutionException
    {
		if ( _logger.isDebugEnabled() )
			{ _logger.debug( "Executing query: " + sqlString ); }

         ExecutionOptions executionOptions =  new ExecutionOptions();
         
         // If requested, set the effective computational locale before
         // running the SQL.
         
         ExecutionBlock block = null;
         if (setLocale)
         {
             block = new ExecutionBlock();
             Locale originalComputationLocale = LocaleUtilities
                     .getDefaultComputationalLocale(dataSelection);

             Locale effectiveComputationLocale = GenerationUtil
                     .getEffectiveComputationalLocale(dataSelection,
                             executionContext);

             LocaleInstruction localeInstruction = new LocaleInstruction(
                     effectiveComputationLocale, originalComputationLocale);
             localeInstruction.setExecutionContext(executionContext);
             // Runs at once, so the effective computational locale is set before the SAS code
             // below is assembled. It is also kept in the block to run ahead of the submit.
             localeInstruction.execute();
             block.addInstruction(localeInstruction);
         }

         List<SQLComponentAbstract> compositeList = new ArrayList<SQLComponentAbstract>();
         try
         {
             // The statement factory calls below receive no data selection processor.
             DataSelectionProcessorAbstract dsProcessor = null;
             
             // The order matters: the query text must follow the CREATE TABLE AS clause so its
             // rows fill databaseTable, and it must sit inside the PROC SQL start and end.
             SQLStatementFactory.addStartProcSql( compositeList, dsProcessor, false, null);

             SQLStatementFactory.addStartSqlStatement(compositeList, dsProcessor);
             SQLStatementFactory.addCreateTableAs(compositeList, dsProcessor, databaseTable);
             SQLStatementFactory.addText(compositeList, sqlString);

             SQLStatementFactory.addEndSqlStatement( compositeList, dsProcessor );

             SQLStatementFactory.addEndProcSql( compositeList, dsProcessor );
         }
         catch (GenerationException e)
         {
             // Wrapped so that callers see only ExecutionException.
             throw new ExecutionException(e);
         }


         // Write out SAS instructions
         String sasCode = SQLComponentAbstract.writeCompositeList(compositeList);
         AbstractExecutionInstruction submitInstruction 
             = SubmitInstructionFactory.getSubmitInstruction( sasCode
                                                              , databaseTable
                                                              , nameTemplate
                                                              , executionOptions
                                                              , isDual
                                                              , dataSelection);
         
         ExecutionInstructionInterface sasInstruction;
         // In the block, the locale instruction comes before the submit instruction, so the SQL
         // runs under the effective locale.
         if (setLocale)
         {
             block.addInstruction(submitInstruction);
             sasInstruction = block;
         }
         else
             sasInstruction = submitInstruction;

         // Execute the SAS instructions
         sasInstruction.setExecutionContext(executionContext);
         sasInstruction.execute();
         // The result is taken from the context after execution; this method does not build it
         // itself.
         ResultSetInterface resultSetInterface = executionContext.getResult();

         updateResultSet(resultSetInterface, sasCode, sasInstruction, dataSelection);
         return resultSetInterface;
    }
    
    private static void updateResultSet(ResultSetInterface resultSetInterface, 
            String sasCode,
            ExecutionInstructionInterface sasInstruction,
            DataSelection dataSelection)
    throws ExecutionException
    {
        // The instruction's own context is used, which is the one set just before execute.
        ExecutionContext executionContext = sasInstruction.getExecutionContext();
        
        // Set the SAS instruction on the result set.
        
        if (resultSetInterface instanceof CachedTabularResultSet)
        {
            ((CachedTabularResultSet)resultSetInterface).setInstructions
            (Collections.singletonList(sasInstruction));
        }
        
        // If the result set implements the ResultSetUpdateInterface,
        // update it with the query, labels, descriptions, computational
        // locale and StpNames.
        
        if (resultSetInterface instanceof ResultSetUpdateInterface)
        {
            // The generated SAS code, not the original SQL text, is stored as the query.
            ResultSetUpdateInterface updateResultSet = (ResultSetUpdateInterface)resultSetInterface;
            
            updateResultSet.setQuery(sasCode); 

            // Populate the labels and descriptions in the result set
            
            List<DataItem> resultItems = dataSelection != null ? dataSelection.getEffectiveResultItems() : null;

            // Labels and descriptions are keyed by each item's result set ID, so items with the
            // same ID overwrite each other.
            if (resultItems != null && resultItems.size() > 0)
            {
                Iterator<DataItem> iter = resultItems.iterator();
                while(iter.hasNext())
                {
                    DataItem item = iter.next();

                    String rsid = item.getResultSetID();

                    LocalizableString labels = item.getLabels();
                    LocalizableString descs = item.getDescriptions();

                    updateResultSet.setLabels(rsid, labels);
                    updateResultSet.setDescriptions(rsid, descs);
                }
            }

            // Set the effective computational locale on the result set.

            Locale effectiveComputationLocale = dataSelection != null
                    ? GenerationUtil.getEffectiveComputationalLocale(dataSelection, executionContext)
                    : executionContext.getComputationalLocale();

            // This is the same effective locale computed for the locale instruction, whether or
            // not setLocale was requested.
            updateResultSet.setComputationalLocale(effectiveComputationLocale);
            
            // Set StpNames on the result set.

            StpNames stpNames = executionContext.getStpNames();
            updateResultSet.setStpNames(stpNames);
        }
    }
}
