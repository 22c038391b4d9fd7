package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * Implemented by strategies that build the execution instructions of a data selection.
 */
public interface InstructionInterface {

    /**
     * @param dataSelection the data selection to build the instructions for.
     * @param targetContext the entity the result goes to, or null.
     */
    ExecutionInstructionInterface createInstructions(DataSelection dataSelection, EntityInterface targetContext)
        throws IQueryServicesException;
}
