package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * One step of a query run (connect, submit code, read the result ...), run with an
 * {@link ExecutionContext} shared by the steps of the run.
 */
public interface ExecutionInstructionInterface {

    void setExecutionContext(ExecutionContext context);

    ExecutionContext getExecutionContext();

    String getID();

    void setID(String id);

    void execute() throws ExecutionException;

    /** @return the result set of the step, or null. */
    ResultSetInterface getResult();

    /** @return the code (or text) the step submits. */
    String getText() throws GenerationException, MetadataException;
}
