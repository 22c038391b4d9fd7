/*
 * Runs a query built by the parent submit instruction and returns its rows through a dual JDBC
 * result set. buildResultSet reads the libref and table name the parent has set, plus its JDBC
 * statement text, and SASOperations turns the raw result set into a tabular one. When the data
 * selection has any effective export rule, no JDBC work is done and an empty result set is used
 * instead.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.EmptyResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.metadata.remote.CredentialResolver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The <code>DualSubmitInstruction</code> submits a dual query and builds its result set.
 * 
 */
public class DualSubmitInstruction extends SASSubmitInstruction
{

    private static final Logger _logger = LogManager.getLogger(DualSubmitInstruction.class);

    public DualSubmitInstruction(String sasStatement, String resultTableReplacementPattern, ExecutionOptions executionOptions, DataSelection dataSelection)
    {
        super(sasStatement, resultTableReplacementPattern, executionOptions, dataSelection);
        // The replacement pattern is also used directly as the output table name, besides being
        // passed to the parent constructor.
        setOutputTableName(resultTableReplacementPattern);
    }

    @Override
    protected ResultSetInterface buildResultSet() throws ExecutionException
    {
        ExecutionContext executionContext = getExecutionContext();
        ExecutionOptions executionOptions = getExecutionOptions();

        _logger.debug("Executing a DualSubmitInstruction query");

        // Both names must already be set by the parent before this override runs; these checks
        // only take effect when assertions are enabled.
        assert _libref != null;
        assert _tableNm != null;

        ResultSet dualResultSet = buildDualResultSet(executionContext, executionOptions, _libref, _tableNm, getJDBCStatementString());
        ResultSetInterface tabularResultSet = SASOperations.createTabularResultSet(dualResultSet, executionContext, true);

        return tabularResultSet;
    }

    private ResultSet buildDualResultSet(ExecutionContext executionContext, ExecutionOptions executionOptions, String libref, String tableNm, String jdbcStatement) throws ExecutionException
    {
        if (_logger.isDebugEnabled())
        {
            _logger.debug("Executing an DualSubmitInstruction query");
        }
        ResultSet ret = null;
        List<ExportRule> returnList = _dataSelection.getEffectiveRules(ExportRule.class);
        // With at least one export rule, the method returns an EmptyResultSet without opening any
        // connection.
        if (returnList.isEmpty())
        {
            // The connection, statement and dual result set are created in that order, each from
            // the one before, all with the same execution context.
            Connection sqlConnection = SASOperations.createConnection(executionContext, executionOptions);

            Statement statement = SASOperations.createStatement(executionContext, sqlConnection, executionOptions);

            ResultSet jdbcResultSet = SASOperations.createDualResultSet(executionContext, statement, libref, tableNm, jdbcStatement);

            // Add our MLS ResultSet Extension
            CredentialResolver resolver = IQModelImplUtilities.getResolver(_dataSelection);
            // The JDBC result set is wrapped with the extension obtained through the data
            // selection's credential resolver.
            ret = SASOperations.addMLSResultSetExtension(resolver, executionContext, jdbcResultSet);
        }
        else
        {
            ret = new EmptyResultSet();
        }
        return ret;
    }

}
