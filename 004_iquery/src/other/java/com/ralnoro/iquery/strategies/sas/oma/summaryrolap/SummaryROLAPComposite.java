package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.ROLAPSASSubmitInstruction;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcSQLPostSelectStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcSQLViewStatement;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;

import java.util.Map;

/**
 * Class that extends <code>SQLSASComposite</code>, and adds the proc summary statements.
 *
 */
public class SummaryROLAPComposite extends SQLSASComposite
{
    private ROLAPBuilderInformation _rolapInfo;

    /**
     * The result table name used by Summary ROLAP.
     */
    public static final String RESULT_TABLE_NAME = "%RESULT_TABLE_NAME%";
    
    /**
     * The Summary table name used by Summary ROLAP.
     */
    private static final String SUMMARY_TABLE_NAME_SUFFIX= "SUMMARY";
    /**
     * This gives "%RESULT_TABLE_NAME%SUMMARY". If the placeholder becomes RS0, the steps use RS0,
     * then RS0SUMMARY, then RS0SUMMARY_FINAL.
     */
    public static final String SUMMARY_TABLE_NAME = RESULT_TABLE_NAME + SUMMARY_TABLE_NAME_SUFFIX;
    
    /**
     * The Final table name used by Summary ROLAP.
     */
    private static final String FINAL_TABLE_NAME_SUFFIX = "_FINAL";
    public static final String FINAL_TABLE_NAME = SUMMARY_TABLE_NAME + FINAL_TABLE_NAME_SUFFIX;

	// The suffix for summary tables....
	private static final String _summaryTableSuffix = SUMMARY_TABLE_NAME_SUFFIX + FINAL_TABLE_NAME_SUFFIX;

        /**
         * Construct with a DataSelectionProcessorAbstract.
         *
         * @param dataSelectionProcessor
         */
        public SummaryROLAPComposite(DataSelectionProcessorAbstract dataSelectionProcessor)
        {
            super();
        	setDataSelectionProcessor(dataSelectionProcessor);
        }

        /**
         * Prepare the SQL for summary rolap by adding SAS proc statements to the parent.
         *
         * The data selection processor is populated, the view of the leaf data items is
         * generated, followed by a PROC SUMMARY step and the expression composite that
         * builds the final table.
         *
         * If you have a SummaryROLAPComposite variable x, you can generate
         * the same code that mainline uses with the following calls:
         *  x.prepareSQL();
         *  x.generateCodeInstructions(...);
         */
    public void prepareSQL() throws GenerationException
    {
    	DataSelectionProcessorAbstract dataSelectionProcessor = getDataSelectionProcessor();
    	// populate the data selection processor
    	dataSelectionProcessor.populate();

       // The finally block disposes of the processor even when generation throws. The processor
       // must be a RolapDataSelectionProcessor, or the cast fails.
       try
       {
		
        // Create the PROC SQL create view statement and add it to
        // our composite list
        ProcSQLViewStatement procStatement = new ProcSQLViewStatement();

		// RESULT_TABLE_NAME here acts as a place-holder for the
        // real result table name
        procStatement.setCreateTableName(RESULT_TABLE_NAME);
        procStatement.prepareSQL();
        // The composite list order is the order the SAS steps run. The view fills
        // RESULT_TABLE_NAME, PROC SUMMARY reads it into SUMMARY_TABLE_NAME, and the expression
        // composite turns that into FINAL_TABLE_NAME.
        _compositeList.add(procStatement);

        // add the SQL that retrieves the data items that will be used
        // by this SummaryROLAP composite to do the calculations
        setSQLFactory(new SQLSASROLAPViewFactory(getDataSelectionProcessor().getLeafDataItemsDataSelection()));
		// The parent generates its SQL from the leaf data items only. The full selection is
		// restored right after, so the expression composite works on the original items.
		setDataSelection(getDataSelectionProcessor().getLeafDataItemsDataSelection());
		super.prepareSQL();

		DataSelection dataSelection = getDataSelectionProcessor().getDataSelection();
		setDataSelection(dataSelection);

        // Create the PROC SQL post select statement and add it to
        // our composite list
		ProcSQLPostSelectStatement postSelect = new ProcSQLPostSelectStatement();
		postSelect.prepareSQL();
		_compositeList.add(postSelect);

//		Adding the proc SUMMARY
        DataSelectionProcessorAbstract dsProcessor = this.getDataSelectionProcessor();
        DataSelection leafDataItemsDS = dsProcessor.getLeafDataItemsDataSelection();
        Map dataItemLeavesMap = dsProcessor.getDataItemLeavesMap();
        ROLAPBuilderInformation leafRolapInfo = new ROLAPBuilderInformation(leafDataItemsDS, dataItemLeavesMap);
        
        ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(leafDataItemsDS);
		// PROC SUMMARY works on the leaf items and their ROLAP information, not on the full
		// selection.
		ProcSummaryROLAPStatement summary = new ProcSummaryROLAPStatement(leafDataItemsDS, leafRolapInfo, RESULT_TABLE_NAME, SUMMARY_TABLE_NAME, filterExaminer);
		
 		summary.prepareSQL();
		_compositeList.add(summary);


        // Create the SUMMARY_FINAL table from the summary table
		ROLAPBuilderInformation clonedOriginalRolapInfo = new ROLAPBuilderInformation(dataSelection);
		ProcSQLExpressionComposite procSQLExpressionComposite = new ProcSQLExpressionComposite(dataSelection, clonedOriginalRolapInfo, SUMMARY_TABLE_NAME, FINAL_TABLE_NAME, getDataSelectionProcessor().getDataItemLeavesMap());
		// setting the dataSelectionProcessor and the sqlFactory on the composite.
		procSQLExpressionComposite.setDataSelectionProcessor(getDataSelectionProcessor());
		procSQLExpressionComposite.setSQLFactory(getSQLFactory());
		procSQLExpressionComposite.prepareSQL();
		_compositeList.add(procSQLExpressionComposite);
 
  } finally {
   // We are done with our data items and construction info after generating the SQL
   ((RolapDataSelectionProcessor)getDataSelectionProcessor()).dispose();
  }
	}

  /**
   * Adds the SAS submit instruction and the ROLAP builder instruction to the execution block.
   *
   * If you have a SummaryROLAPComposite variable x, you can generate
   * the same code that mainline uses with the following calls:
   * x.prepareSQL();
   * x.generateCodeInstructions(...);
   *
   * @param executionBlock Block that we will add the instructions to.
   * @param sasCode        Complete SAS code that will be submitted
   * @param executionOptions Needed for SAS Server information
   */

  protected void generateCodeInstructions(ExecutionBlock executionBlock,
										  final String sasCode,
										  ExecutionOptions executionOptions)
	 throws GenerationException
	{
//	   Add the SubmitInstruction
	   ROLAPSASSubmitInstruction sasInstruction = new ROLAPSASSubmitInstruction(sasCode, RESULT_TABLE_NAME, executionOptions);

	   /**
		* Add a new ROLAPBuilderInstruction that will execute
		* the summary ROLAP builder on the final table.
		*/

	   ROLAPBuilderInstruction summaryROLAPBuilderInstruction;
	   try
	   {
		 // The builder information is kept in _rolapInfo and passed to the builder instruction
		 // together with the full data selection.
		 ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(getDataSelectionProcessor().getDataSelection());
		 _rolapInfo = rolapInfo;
		 summaryROLAPBuilderInstruction = new ROLAPBuilderInstruction(_summaryTableSuffix, getDataSelectionProcessor().getDataSelection(), _rolapInfo);
	   }
	   catch(MetadataException e)
	   {
		   throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SummaryROLAPComposite.generateCodeInstructions.couldNotCreate.txt"));
	   }
	   catch( ExecutionException e)
	   {
           throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SummaryROLAPComposite.generateCodeInstructions.couldNotCreate.txt"));
	   }
	   // The submit instruction goes first because the builder runs on the final table that the
	   // submitted code creates. If either instruction cannot be built, neither is added.
	   executionBlock.addInstruction(sasInstruction);
	   executionBlock.addInstruction(summaryROLAPBuilderInstruction);
	}


}
