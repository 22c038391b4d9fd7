package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.ApplyForcedFormattingStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.DistinctDataStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLCompositeAbstract acts like a visitor that behaves differently
 * depending on the context of what is being written.
 */
public final class RelationalSQLSASComposite extends SQLSASComposite
{
    // additional compositeList and properties needed for general formatting DataStep.
    // ugly solution until code can be refactored.
    protected List _ffCompositeList = null;
    /**
     * True while post-processing code has an open PROC SQL that still needs addEndProcSql.
     */
    protected boolean _ffCompositeListInProcSql = false;


    /**
     * Prepares the sql by calling the super class, adding steps
     * for the calling the DataStep class to generate general formatt and
     * distinct code, if needed.
     */
    public void prepareSQL() throws GenerationException
    {
        // Ugly, ugly, ugly...
        // see if the general formatting and distinct steps are
        // needed
        DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
        String outputTableName = dsProcessor.getTempTableName(_dataSelection);
        boolean isView = dsProcessor.getTempTableIsView(_dataSelection);
        List compositeList = getCompositeList();

        // ASSUMPITION: if a query is not a "subquery" it must be the main query.
        // not true for use cases where we now have IQSelect queries not
        // under the same IQQuery scope/execution block that are not 'subqueries'
        // but are not generating code into a single PROC SQL in order to obtain
        // query optimizations.
        boolean isChildQuery = dsProcessor.getAllSubqueries().contains(_dataSelection);

        boolean isFFStepNeeded = ApplyForcedFormattingStep.isNeeded(_dataSelection, isChildQuery);

        boolean isDistinctNeeded = DistinctDataStep.isNeeded(_dataSelection, isChildQuery);
        
        // formatted/distinct data steps on top-level queries will recreate a 'view'
        // as a 'table (proc dataset)' so we cannot create such queries as a view.
        boolean postProcessed = ! isChildQuery && (isFFStepNeeded || isDistinctNeeded);
        boolean disallowsViews = !dsProcessor.isTempViewAllowed();  // consider e.g. output library type.

        // The view flag is changed on the processor before any SQL is generated, because
        // generateCodeInstructions reads it again from the processor.
        if (isView && (postProcessed || disallowsViews)) {
            // add a comment using compositeList for why the query must have been created differently from the specified TEMP_IS_VIEW property
            addWhyNoViewComment(compositeList, _dataSelection, postProcessed, disallowsViews);
            dsProcessor.setTempTableIsView(_dataSelection, false);  // force creating temp table (instead of view)
            isView = false; // local var of temp table/view attribute
        }

        // Runs only after the view decision, so the components see the final temp table or view
        // setting.
        super.prepareSQL();

        // generate dataset processing code, if needed
        if (! isChildQuery) {
            _ffCompositeListInProcSql = false;

            // The list stays null when no step is needed, and generateCodeInstructions relies on
            // that check.
            if (isDistinctNeeded || isFFStepNeeded) {
                _ffCompositeList = new ArrayList();
            }

            if (isDistinctNeeded) {
                // isChildQuery is always false inside this block, so the comment always reads
                // "main".
                SQLStatementFactory.addText(_ffCompositeList, "\n/* enforcing distinct output for " + (isChildQuery ? "child" : "main") + " query" + (IQSystemProperties.isVerboseProcCommentsEnabled(this) ? " (" + getClass().getSimpleName() + ")" : "") + " */\n");

                // *** OVERWRITING TABLE ***
                _ffCompositeListInProcSql = DistinctDataStep.addCode(_ffCompositeList, dsProcessor, _dataSelection, isChildQuery, outputTableName, outputTableName, _ffCompositeListInProcSql);
            }

            if (isFFStepNeeded) {
                SQLStatementFactory.addText(_ffCompositeList, "\n/* creating formatted output for " + (isChildQuery ? "child" : "main") + " query" + (IQSystemProperties.isVerboseProcCommentsEnabled(this) ? " (" + getClass().getSimpleName() + ")" : "") + " */\n");

                // *** OVERWRITING TABLE ***
                _ffCompositeListInProcSql = ApplyForcedFormattingStep.addCode(_ffCompositeList, dsProcessor, _dataSelection, isChildQuery, outputTableName, outputTableName, _ffCompositeListInProcSql, false);
            }

            // Closes any PROC SQL the last step left open, so the appended code ends balanced.
            if (_ffCompositeListInProcSql) {
                SQLStatementFactory.addEndProcSql(_ffCompositeList, dsProcessor);
                _ffCompositeListInProcSql = false;
            }
        }
    }


    /**
     * Adds comment as to why CreateTempTable instruction could not generate a view but table instead.
     * @param compositeList
     * @param dataSelection
     * @param postProcessed
     * @param disallowsViews
     */
    private void addWhyNoViewComment(List<SQLComponentAbstract> compositeList, DataSelection dataSelection, boolean postProcessed, boolean disallowsViews)
    {
        // The wording depends on whether TEMP_IS_VIEW was requested explicitly. postProcessed
        // takes precedence when both reasons hold. prepareSQL only calls this when one of them is
        // true.
        String what = null;
        if (dataSelection != null && dataSelection.getQueryProperty(BusinessQueryProperty.TEMP_IS_VIEW)) {
            what = "ignoring query property 'TEMP_IS_VIEW'";

        } else {
            what = "cannot create view";
        }

        if (postProcessed) {
            SQLStatementFactory.addText(compositeList, "/* query has processed output, " + what + " */\n");
        } else if (disallowsViews) {
            SQLStatementFactory.addText(compositeList, "/* output library does not support views, " + what + " */\n");
        } else {
            SQLStatementFactory.addText(compositeList, "/* " + what + " */\n");
        }
    }

    /**
     * Override so we can use a single composite as the starting point
     * for our code and that we can mutate that composite and produce
     * all the code needed.
     * The last method call is to the super's
     * generateCodeInstructions to actually do the work.
     */
    protected void generateCodeInstructions(ExecutionBlock executionBlock, String sqlString, ExecutionOptions executionOptions) throws GenerationException
    {
        DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
        String outputTableName = dsProcessor.getTempTableName(_dataSelection);
        // This reflects any override made in prepareSQL, so post-processed queries are created as
        // tables.
        boolean isView = dsProcessor.getTempTableIsView(_dataSelection);

        List<SQLComponentAbstract> compositeList = new ArrayList<SQLComponentAbstract>();

        // Output order: optional comment, PROC SQL start, statement start, CREATE AS
        // outputTableName, query text, statement end, PROC SQL end, then the post-processing
        // steps.
        if (IQSystemProperties.isVerboseProcCommentsEnabled(this)) {
            SQLStatementFactory.addText(compositeList, "/* " + getClass().getSimpleName() + " " + "(SQLCompositeAbstract) generateCodeInstructions() */\n");
        }

        String options = SQLStatementFactory.getProcSqlOptions(dsProcessor.isTSSQL(), _dataSelection);
        SQLStatementFactory.addStartProcSql(compositeList, dsProcessor, true, options);
        SQLStatementFactory.addStartSqlStatement(compositeList, dsProcessor);
        SQLStatementFactory.addCreateAs(compositeList, dsProcessor, outputTableName, isView);

        SQLStatementFactory.addText(compositeList, sqlString);
        SQLStatementFactory.addEndSqlStatement(compositeList, dsProcessor);
        SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);

        // add dataStep code if needed.
        // easy to combine since DistinctDataStep & ApplyForcedFormattingStep
        // generates code that uses outputTableName as the input and output table
        // and it is the last step in calling generateCodeInstructions.
        if (_ffCompositeList != null) {
            // append dataStep code
            compositeList.addAll(_ffCompositeList);
        }

        String sasCode = writeCompositeList(compositeList);

        // The superclass receives the complete SAS code in place of the bare SQL string.
        super.generateCodeInstructions(executionBlock, sasCode, executionOptions);
    }
}
