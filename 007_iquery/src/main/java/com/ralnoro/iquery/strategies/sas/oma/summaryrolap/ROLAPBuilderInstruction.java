package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution.instructions.AbstractExecutionInstruction;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MultiDimResultSet;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

/**
 * Builds the OLAP data set from the intermediate summary table and stores it as the execution
 * context's result.
 */
public class ROLAPBuilderInstruction extends AbstractExecutionInstruction {

    private ROLAPBuilderInformation _rolapInfo;

    private DataSelection _dataSelection;

    private String _summaryTableName;

    private String[] _tupleTableNames;

    private String _tableNameTemplate;

    /**
     * @param summaryTableName the final summary table that the generated code writes
     * @param tupleTableNames the tuple table of each axis, filled in by the code generation
     * @param tableNameTemplate the pattern in the table names that stands for the temporary table
     *        name of the execution
     */
    public ROLAPBuilderInstruction(String summaryTableName, String[] tupleTableNames, String tableNameTemplate,
            DataSelection dataSelection, ROLAPBuilderInformation rolapInfo) throws MetadataException, ExecutionException {
        super();
        _summaryTableName = summaryTableName;
        _tupleTableNames = tupleTableNames;
        _tableNameTemplate = tableNameTemplate;
        _dataSelection = dataSelection;
        _rolapInfo = rolapInfo;
    }

    public void execute() throws ExecutionException {
        OLAPDataSetInterface olapDataSet = new ProcSummaryROLAPBuilder().buildOLAPDataSet(
            getExecutionContext(), _rolapInfo, _summaryTableName, _tupleTableNames, _tableNameTemplate);

    	MultiDimResultSet resultSet = new MultiDimResultSet(olapDataSet);
        getExecutionContext().setResult(resultSet);
        // The connection is closed only after the result has been stored.
        getExecutionContext().getConnection().close();
    }

    public String toString() {
        StringBuffer resultBuffer = new StringBuffer();
        resultBuffer.append("/* "); //$NON-NLS-1$

        resultBuffer.append(_rolapInfo.toString());
        resultBuffer.append(" */"); //$NON-NLS-1$
        return resultBuffer.toString();
    }

}
