/*
 * Chooses the instruction class that will submit a block of SAS code. The five-argument
 * getSubmitInstruction works out the dual flag from the data selection through
 * isDualResultSetEnabled and passes it to the six-argument overload. That overload builds a
 * DualSubmitInstruction when the flag is set and a SASSubmitInstruction otherwise, then gives the
 * output table name to either one.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;

import java.util.Iterator;
import java.util.List;

public abstract class SubmitInstructionFactory
{
    public static AbstractExecutionInstruction getSubmitInstruction(String sasCode, String outputTableName,
                                                                    String instructionInputParameter,
                                                                    ExecutionOptions executionOptions,
                                                                    DataSelection dataSelection)
    {
        boolean dualResultSetEnabled = isDualResultSetEnabled(dataSelection);
        AbstractExecutionInstruction instruction = getSubmitInstruction(sasCode, outputTableName, instructionInputParameter,
                executionOptions, dualResultSetEnabled, dataSelection);
        return instruction;
    }

    public static AbstractExecutionInstruction getSubmitInstruction(String sasCode, String outputTableName,
                                                                    String instructionInputParameter,
                                                                    ExecutionOptions executionOptions,
                                                                    boolean dualResultSetEnabled,
                                                                    DataSelection dataSelection)
    {
        SASSubmitInstruction instruction = null;
        if (dualResultSetEnabled)
        {
            instruction = new DualSubmitInstruction(sasCode, instructionInputParameter, executionOptions, dataSelection);
        }
        else
        {
            instruction = new SASSubmitInstruction(sasCode, instructionInputParameter,
                    executionOptions, dataSelection);
        }
        // Set after the branch so that both instruction types get the output table name.
        instruction.setOutputTableName(outputTableName);
        return instruction;
    }

    /**
     * Dual mode needs at least one selected item whose format type asks for both formatted and
     * unformatted data. Example: two items, one of them of that type, with RETURN_UNFORMATTED_DATA
     * false, gives true. With an empty item list the result is false.
     */
    public static boolean isDualResultSetEnabled(DataSelection dataSelection)
    {
        boolean dual = false;
        List selectedItems = dataSelection.getSelectedItems();
        for (Iterator i = selectedItems.iterator(); i.hasNext();)
        {
            SelectedItem item = (SelectedItem) i.next();
            // Format type 1 marks a formatted item
            if (item.getFormatType() == SelectedItem.RETURN_FORMATTED_AND_UNFORMATTED_DATA)
                dual = true;
        }

        // The query property is checked after the loop, so when RETURN_UNFORMATTED_DATA is true
        // the result is false whatever the items request.
        dual = dual
                && (!dataSelection
                        .getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA));
        return dual;
    }
}
