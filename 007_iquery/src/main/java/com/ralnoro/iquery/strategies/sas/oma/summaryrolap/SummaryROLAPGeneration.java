package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

/**
 * Entry point for rolap models: it validates the selection, generates the code, then wraps that
 * code in executable instructions.
 */
public class SummaryROLAPGeneration implements CodeGenerationInterface {

    /**
     * Generate code instructions for an OLAP data selection
     * 
     * @param dataSelection data selection object
     * @param assignFileref - sas library id
     * @throws GenerationException generation exception
     * @return execution instruction
     */
    public ExecutionInstructionInterface generateInstructions(DataSelection dataSelection,
            String assignFileref) throws GenerationException {

        // check that the dataselection to be processed is valid
        DataSelectionValidationUtil.checkValid(dataSelection);

        // the summary composite generates the code of all the ROLAP steps when it creates its
        // instructions
        return createInstruction(dataSelection);
    }

    /**
     * Creates the instruction objects which will datastep code and hand it over to the execution
     * 
     * @param dataSelection - dataselection object to be processed
     * @return instruction block required by executor
     * @throws GenerationException If any error occurs
     */
    private ExecutionInstructionInterface createInstruction(
            DataSelection dataSelection) throws GenerationException {
        // A new composite is built here, with its own processor.
        SQLSASFactory sqlsasFacrtory = new SummaryROLAPFactory();

        SQLCompositeAbstract sqlComposite = sqlsasFacrtory
                .createSQLComposite(dataSelection);

        // The data selection is set again, explicitly, on the composite before it creates the
        // instructions.
        sqlComposite.setDataSelection(dataSelection);

        // Preparing populates the composite's processor, which the steps read.
        sqlComposite.prepareSQL();
        return sqlComposite.createInstruction(sqlComposite.writeSQL());
    }

    /**
     * Generate the SQL code for a DataSelection. Obtain the processed DataSelection containing the
     * available DataItems and measures
     * 
     * @param dataSelection - dataselection object to be processed
     * @return String containing the generate SQL
     * @throws GenerationException If any errors occur
     */
    private String generateOld(DataSelection dataSelection) throws GenerationException {
        SQLSASFactory sqlsasFacrtory = new SummaryROLAPFactory();

        SQLCompositeAbstract sqlComposite = sqlsasFacrtory
                .createSQLComposite(dataSelection);

        // prepare the sqlcomposite and write its SQL
        sqlComposite.prepareSQL();
        return sqlComposite.writeSQL();
    }

    /**
     * @param dataSelection - dataselection to be processed
     * @return boolean value telling whether the supplied dataselection can be processed by the
     *         code_gen engine
     * @throws GenerationException if any error occurs
     */
    public static boolean canHandle(DataSelection dataSelection) throws GenerationException {
        // Only rolap models are handled; the check is on the model alone.
        return DataRetrievalUtil.isModelROLAP(dataSelection);
    }

}
