package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution.instructions.AbstractExecutionInstruction;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MultiDimResultSet;
import com.ralnoro.iquery.generation2.GenerationException;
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

    private String _summaryTableNameSuffix;

    public ROLAPBuilderInstruction(String summaryTableSuffix, DataSelection dataSelection, ROLAPBuilderInformation rolapInfo) throws MetadataException, ExecutionException, GenerationException {
        super();
        this._summaryTableNameSuffix = summaryTableSuffix;
        _dataSelection = dataSelection;
        _rolapInfo = rolapInfo;
    }

    public void execute() throws ExecutionException {
        String summaryTableNamePrefix = getExecutionContext().getTemporaryTableName();
        // The table name is the context's temporary table name with the suffix appended.
        String intermediateSummaryTableName = summaryTableNamePrefix + _summaryTableNameSuffix;

        OLAPDataSetInterface olapDataSet = new ProcSummaryROLAPBuilder(getExecutionContext(), _rolapInfo).buildOLAPDataSet(intermediateSummaryTableName);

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
