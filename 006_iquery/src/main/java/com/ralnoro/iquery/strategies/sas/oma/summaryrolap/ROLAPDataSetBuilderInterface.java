package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

/**
 * Builds the OLAP data set of a summary ROLAP query from the tables that its generated code
 * produced.
 */
public interface ROLAPDataSetBuilderInterface {

    /**
     * @param executionContext the context the generated code ran in
     * @param rolapInfo the characteristics of the query
     * @param summaryTableName the final summary table (rows keyed by _TYPE_)
     * @param tupleTableNames the tuple table of each axis, by axis index
     * @param tableNameTemplate the pattern in the table names that stands for the query's
     *        temporary table name
     * @return the data set
     */
    OLAPDataSetInterface buildOLAPDataSet(
        ExecutionContext executionContext,
        ROLAPBuilderInformation rolapInfo,
        String summaryTableName,
        String[] tupleTableNames,
        String tableNameTemplate) throws ExecutionException;
}
