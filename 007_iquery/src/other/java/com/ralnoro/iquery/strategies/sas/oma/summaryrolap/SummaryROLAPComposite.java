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

/**
 * Composite that writes create view, summary and rolap expression processing steps
 */
public class SummaryROLAPComposite extends SQLSASComposite {
    /**
     * Set in generateCodeInstructions from the processor's original data selection; nothing in
     * this class reads it again.
     */
    private ROLAPBuilderInformation _rolapInfo;

    /**
     * The work tables are chained: the view is created as RESULT_TABLE_NAME, the summary step
     * reads it and writes SUMMARY_TABLE_NAME, and the expression step reads that and writes
     * FINAL_TABLE_NAME.
     */
    public static final String RESULT_TABLE_NAME = "%RESULT_TABLE_NAME%";

    private static final String SUMMARY_TABLE_NAME_SUFFIX = "SUMMARY";

    /**
     * The full value is "%RESULT_TABLE_NAME%SUMMARY".
     */
    public static final String SUMMARY_TABLE_NAME = SummaryROLAPComposite.RESULT_TABLE_NAME
            + SUMMARY_TABLE_NAME_SUFFIX;

    private static final String FINAL_TABLE_NAME_SUFFIX = "_FINAL";

    /**
     * The full value is "%RESULT_TABLE_NAME%SUMMARY_FINAL".
     */
    public static final String FINAL_TABLE_NAME = SUMMARY_TABLE_NAME + FINAL_TABLE_NAME_SUFFIX;

    /**
     * Equal to SUMMARY_TABLE_NAME_SUFFIX + FINAL_TABLE_NAME_SUFFIX, so it matches the tail of
     * FINAL_TABLE_NAME; keep the two in step if either changes.
     */
    private static final String _summaryTableSuffix = "SUMMARY_FINAL";

    /**
     * Initialises the object with a data selection processor
     * 
     * @param dataSelectionProcessor - dataselection leaves
     */
    public SummaryROLAPComposite(DataSelectionProcessorAbstract dataSelectionProcessor) {
        setDataSelectionProcessor(dataSelectionProcessor);
    }

    /**
     * Populates the SQL structure with objects storing values required to dynamically generate the
     * SQL statement
     * 
     * @throws GenerationException If any validation error occurs
     */
    public void prepareSQL() throws GenerationException {

        // Must run first, because every later step reads the leaf data selection and data item map
        // built here.
        getDataSelectionProcessor().populate();

        try {
            // create view step
            ProcSQLViewStatement createTableStatement = new ProcSQLViewStatement();
            // The view takes the placeholder name, which the summary step later reads as its input
            // table.
            createTableStatement.setCreateTableName(RESULT_TABLE_NAME);
            createTableStatement.prepareSQL();
            _compositeList.add(createTableStatement);

            // populate the sql factory with the query that is to be ran the dataselection leaves
            setSQLFactory(new SQLSASROLAPViewFactory(getDataSelectionProcessor()
                    .getLeafDataItemsDataSelection()));

            // set the leaves data selection on the generator
            setDataSelection(getDataSelectionProcessor().getLeafDataItemsDataSelection());

            // The factory and data selection are switched to the leaves before this call, so the
            // inherited query is written against the leaf data items.
            super.prepareSQL();

            // save the original data selection
            DataSelection dataSelectionSaved = getDataSelectionProcessor().getDataSelection();

            // restore the original data selection on the generator
            setDataSelection(dataSelectionSaved);

            // create post select step
            ProcSQLPostSelectStatement postSelectStatement = new ProcSQLPostSelectStatement();
            postSelectStatement.prepareSQL();
            // The post select step is added after the inherited SQL and before the summary step,
            // so its output follows the query.
            _compositeList.add(postSelectStatement);

            // generate the rolap builder information from leaves data selection
            ROLAPBuilderInformation rolapInfoLeaves = new ROLAPBuilderInformation(
                    getDataSelectionProcessor().getLeafDataItemsDataSelection());

            // create summary rolap step
            ProcSummaryROLAPStatement procSummaryROLAPStatement = new ProcSummaryROLAPStatement(
                    getDataSelectionProcessor().getLeafDataItemsDataSelection(), rolapInfoLeaves,
                    RESULT_TABLE_NAME, SUMMARY_TABLE_NAME);
            procSummaryROLAPStatement.prepareSQL();
            _compositeList.add(procSummaryROLAPStatement);

            // regenerate the rolap builder information from original data selection
            ROLAPBuilderInformation rolapInfoDS = new ROLAPBuilderInformation(dataSelectionSaved);

            // create rolap expression
            ProcSQLExpressionComposite expressionComposite = new ProcSQLExpressionComposite(
                    dataSelectionSaved, rolapInfoDS, SUMMARY_TABLE_NAME, FINAL_TABLE_NAME,
                    getDataSelectionProcessor().getDataItemLeavesMap());

            // getSQLFactory() now returns the leaf view factory set above, not the factory that
            // created this composite.
            expressionComposite.setDataSelectionProcessor(getDataSelectionProcessor());
            expressionComposite.setSQLFactory(getSQLFactory());
            expressionComposite.prepareSQL();
            _compositeList.add(expressionComposite);
        } finally {
            ((RolapDataSelectionProcessor) getDataSelectionProcessor()).dispose();
        }
    }

    /**
     * Generate code instructions for the top level object
     * 
     * @param mainInstructionBlock - instruction block that stores instruction objects for execution
     * @param code - sql string generated
     * @param options - options object configuring the instructions
     * @throws GenerationException If the rolap builder instruction cannot be created
     * 
     */
    protected void generateCodeInstructions(ExecutionBlock mainInstructionBlock, String code,
            ExecutionOptions options) throws GenerationException {

        ROLAPSASSubmitInstruction rolapSASSubmitInstruction = new ROLAPSASSubmitInstruction(code,
                RESULT_TABLE_NAME, options);

        ROLAPBuilderInstruction rolapInstruction;

        try {
            // Built from the original data selection, not the leaves, and kept in _rolapInfo.
            _rolapInfo = new ROLAPBuilderInformation(getDataSelectionProcessor()
                    .getDataSelection());

            // create rolap builder instruction
            rolapInstruction = new ROLAPBuilderInstruction(_summaryTableSuffix,
                    getDataSelectionProcessor().getDataSelection(), _rolapInfo);

        } catch (MetadataException e) {
            // Both failure kinds are wrapped with the same message; in either case no instruction
            // is added to the block.
            throw new GenerationException(
                    e,
                    IQDataServicesResourceBundle
                            .getStringResource("SummaryROLAPComposite.generateCodeInstructions.couldNotCreate.txt"));
        } catch (ExecutionException e) {
            throw new GenerationException(
                    e,
                    IQDataServicesResourceBundle
                            .getStringResource("SummaryROLAPComposite.generateCodeInstructions.couldNotCreate.txt"));
        }

        // set the rolap instruction to the instruction block
        mainInstructionBlock.addInstruction(rolapSASSubmitInstruction);
        // The submit instruction is added first, so it comes ahead of the rolap builder
        // instruction in the block.
        mainInstructionBlock.addInstruction(rolapInstruction);

    }

}
