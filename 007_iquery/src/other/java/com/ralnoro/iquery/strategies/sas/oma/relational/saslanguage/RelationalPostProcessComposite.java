package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataretrieval.convenience.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank.ProcRankStatement;

import java.util.List;

/**
 * This class is a composite that handles advanced functionality associated with Grand Total 
 * and Rank operations to support specifications and reporting for iQuery data retrieval
 * and OMAQE generation.
 *
 */
public class RelationalPostProcessComposite extends SQLSASComposite {

	
    /**
     * CREATE_TABLE_NAME and RESULT_TABLE_NAME hold the same placeholder text. The created table,
     * the rank input and the rank output therefore all carry one name, and each later step reads
     * and rewrites that table.
     */
    public static String CREATE_TABLE_NAME = "%RESULT_TABLE_NAME%";
    public static String RESULT_TABLE_NAME = "%RESULT_TABLE_NAME%";

    private String outputTableName = null; 
    private String inputTableName = null; 
    
	public RelationalPostProcessComposite() 
	{
		super();
	}
    
	
	/**
     * Invoked to prepare any SQL components included in the current composite.
     * 
     */
    public void prepareSQL() throws GenerationException 
    {
		// Ensure that the DataSelection has been established.
		if (_dataSelection == null) 
		{
			// The check runs before anything is added to _compositeList, so a failed call leaves
			// the list unchanged.
			throw new GenerationException(IQDataServicesResourceBundle
			.getStringResource("RelationalRankAndTotalComposite.prepareSQL.NoDataSelection.txt"));
		}
        
        // generate proc sql block
        ProcSQLStatementWithOptions sqlStmt = new ProcSQLStatementWithOptions();
        sqlStmt.setCreateTableName(CREATE_TABLE_NAME);
        inputTableName = CREATE_TABLE_NAME;
        outputTableName = RESULT_TABLE_NAME; 
		
        // set options
        sqlStmt.addOptionsStatement(generateOptions());
        sqlStmt.setSQLFactory(getSQLFactory());
        sqlStmt.prepareSQL();
        // This statement is added before super.prepareSQL(), so it comes ahead of the select
        // components in the list. It carries the outobs option built by generateOptions().
        _compositeList.add(sqlStmt);
        
        
        // generate sql select statement
        super.prepareSQL();

        
        ProcSQLPostSelectStatement postSQLSTmt = new ProcSQLPostSelectStatement();
        postSQLSTmt.setSQLFactory(getSQLFactory());
        postSQLSTmt.prepareSQL();
        _compositeList.add(postSQLSTmt);
        
        
        
        
        // Rank the output data
        if ( DataRetrievalUtil.isModelRanked(_dataSelection) )
        {
            // Ranking reads inputTableName and writes outputTableName. After this, inputTableName
            // is switched so the fraction, summary, label and append steps all read the ranked
            // table.
            ProcRankStatement procRankStatement = new ProcRankStatement(_dataSelection, inputTableName, outputTableName );
            procRankStatement.setSQLFactory(getSQLFactory());
            procRankStatement.prepareSQL();
            _compositeList.add( procRankStatement );
            // chain the tables in the post processed statements 
            inputTableName = RESULT_TABLE_NAME;
        }

        // run data step to calc fraction of grand total
        String dataStepStmt = FractionOfGrandTotalStep.generate(_dataSelection, inputTableName);
        _compositeList.add( new CodeStringAdapterComponent( dataStepStmt ) );
        // run proc sort if needed to resort result data based on fraction of grand total column(s)
        String sortStmt = RelationalSortingStep.generate( _dataSelection, outputTableName );
        // sortStmt is an empty string when no sort is needed. The adapter is still added.
        _compositeList.add( new CodeStringAdapterComponent( sortStmt ) );

        
        
        // Perform Grand Total operation
        if (DataRetrievalUtil.isModelGrandTotal(_dataSelection))
		{
            ProcAppendStatement appendStmt = null;
            String grandTotalTable = null;
            DataStepTotalLabel dataStepTotalLabel = null;

            // run a proc summary to get grand total on all measures
            ProcSummaryStatement summaryStmt = new ProcSummaryStatement(_dataSelection, inputTableName);
            // With nothing to summarize, an empty table still gives the label or append step a
            // grand total table name. grandTotalTable is therefore never null past this point.
            if ( summaryStmt.hasSummarizeableItems() )
            {
                summaryStmt.setSQLFactory(getSQLFactory());
                summaryStmt.prepareSQL();
                // obtain the gt table name for use in the appendStmt
                grandTotalTable = summaryStmt.getOutputTableName();
                _compositeList.add( summaryStmt );
            }
            else
            {
                // get an empty table to support label processing
                EmptyDataStep emptyStep = new EmptyDataStep( _dataSelection, inputTableName );
                emptyStep.setSQLFactory( getSQLFactory() );
                emptyStep.prepareSQL();
                grandTotalTable = emptyStep.getOutputTableName();
                _compositeList.add( emptyStep );
            }
            // check if label applies
            if ( isTotalLabelApplicable(summaryStmt) )
            {
                dataStepTotalLabel = new DataStepTotalLabel(_dataSelection, inputTableName, grandTotalTable);
                dataStepTotalLabel.setSQLFactory(getSQLFactory());
                dataStepTotalLabel.setDataSelectionProcessor(getDataSelectionProcessor());
                dataStepTotalLabel.prepareSQL();
                _compositeList.add( dataStepTotalLabel );
            }
            else
            {
                appendStmt = new ProcAppendStatement(_dataSelection, inputTableName, grandTotalTable);
                appendStmt.setSQLFactory(getSQLFactory());
                appendStmt.prepareSQL();
                _compositeList.add( appendStmt );
            }
            // set change table name
            outputTableName = inputTableName; 
        }
    }
    
    
    /**
     *  returns a string with the various options. null if no options are set
     *  @return string of options in the format "opt1=a opt2=b"
     */
    private String generateOptions() 
    {
        // Only the first effective Governing rule is read. The result is null when there is no
        // rule or its output observations are -1. For example, 100 gives "outobs=100".
        String options = null;
        
        // The Governing class is looked up by name on first use and then reused from
        // governingClass.
        List governings = _dataSelection.getEffectiveRules(governingClass == null ? (governingClass = classForName("com.ralnoro.iquery.metadata.business.Governing")) : governingClass);
        if ( !governings.isEmpty() )
        {
            int outputObs = ((Governing)governings.get(0)).getOutputObservations();
            if ( outputObs != -1 )
            {
                options = "outobs=" + outputObs;
            }
        }

        return options;
    }
    
    
    
    /**
     * Generates any special code instructions and adds them to the provided ExecutionBlock.
     * 
     * @param block The block to which the code instruction should be added as a component.
     * @param code The generated code that will be used to create a new code instruction.
     */
    protected void generateCodeInstructions(ExecutionBlock block, String code, ExecutionOptions options) throws GenerationException 
    {
        options.setMaxOutputRows(-1);
        // outputTableName is passed for both table arguments, so it must already name the table
        // left by the last post-processing step.
        block.addInstruction(SubmitInstructionFactory.getSubmitInstruction(code, outputTableName, outputTableName, options, _dataSelection));
    }
    
    
    /**
     * Returns true only when the COLUMN "GRANDTOTAL" label is non-null and non-empty and the
     * result items contain a total label item.
     */
    private boolean isTotalLabelApplicable(ProcSummaryStatement summaryStmt)
    {
        // if no label defined or is empty, the label data step is not used
        String label = this._dataSelection.getTotalLabel(Role.COLUMN, "GRANDTOTAL"); 
        if ( label == null || label.equals("") )
            return false;
            
        // if a grand total item exists then we need to use the label data step 
        DataItem gtItem = DataStepTotalLabel.getTotalLabelItem(_dataSelection.getResultItems());
        if (  gtItem != null  )
            return true;
        
        return false;
    }
    
    
	private static Class governingClass;
	
	/**
	 * A ClassNotFoundException is rethrown as NoClassDefFoundError, which is unchecked. Callers
	 * need no throws clause; the message is kept but the cause is not attached.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			NoClassDefFoundError e2 = new NoClassDefFoundError(e.getMessage());
			throw e2;
		}
	}
	
}
