package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MLSResultSet;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CredentialResolver;
import com.ralnoro.rio.MVAConnection;
import com.ralnoro.rio.MVAStatement;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.util.ChainedException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers that turn a query into JDBC objects over an IOM workspace and turn each SQLException
 * into an ExecutionException that carries the SAS log text.
 */
public class SASOperations {

    private static final Logger _logger =
            LogManager.getLogger(SASOperations.class);

    public SASOperations() {
    }

    /*
     * Create and return the JDBC Connection representing the
     * JDBC Service session from which this query will be run.
     *
     * @param context ExecutionContext under which work is to be done.
     * @param options The execution options to use.
     *
     * @see {@link Connection}
     */
    public static Connection createConnection(
            ExecutionContext context,
            ExecutionOptions options)
            throws ExecutionException {

        Connection sqlConnection = null;

        // Attempt to create an SQL connection
        IWorkspace workspace = context.getWorkspace();
        // These properties go to the MVAConnection and are also put into the error log text if the
        // connection fails.
        Properties connectionProps = new Properties();
        String formatApplyString = null;
        // The driver gets the strings "True" or "False" here, not a Boolean.
        if (options.isFormatted()) {
            formatApplyString = "True";
        } else {
            formatApplyString = "False";
        }
        connectionProps.put("applyFormats", formatApplyString);
        // This is always "false" whatever the options say.
        connectionProps.put("coerceNumericTypes", "false");
        try {
            sqlConnection = (Connection) new MVAConnection(workspace, connectionProps);
        } catch (SQLException e) {
            MessageFormatter errorMsg =
                    IQDataServicesResourceBundle.getMessageFormatter(
                            "SASOperations.UnableToCreateSqlConnection.txt");
            ExecutionException wrappedException = new ExecutionException(errorMsg, e);
            // The wrapped exception is filled in from the SAS log before it is thrown, so the
            // caller gets the server's own error lines.
            readLogForException(
                    context,
                    "  Connection properties: " + connectionProps.toString(),
                    e, errorMsg, wrappedException);
            throw wrappedException;
        }
        return sqlConnection;
    }

    /**
     * Create an implementation of TabularResultSet by selecting against the table created by this query.
     *
     * @param jdbcResultSet    JDBC ResultSet from which data can be obtained
     * @param executionContext ExecutionContext under which
     *                         work is to be done.
     *
     * @see {@link TabularResultSet}
     */
    public static TabularResultSet createTabularResultSet(
            ResultSet jdbcResultSet,
            ExecutionContext executionContext,
            boolean isDual)
            throws ExecutionException {
        TabularResultSet tabularResult = null;
        RetrievalPolicy retrievalPolicy = executionContext.getRetrievalPolicy();
        OfflineResultSetConfiguration offlineResultSetConfiguration = retrievalPolicy.getOfflineResultSetConfiguration();
        ConnectionInterface _pfsConnection = executionContext.getConnection();
        // With offline result sets on, the rows are loaded into a CachedTabularResultSet.
        // Otherwise the TabularResultSet reads straight from the live JDBC result set.
        if (offlineResultSetConfiguration.isOfflineResultSetsEnabled()) {
            try {
                CachedTabularResultSet offlineRS =
                        new CachedTabularResultSet(jdbcResultSet, retrievalPolicy);
                Locale computationalLocale =
                        executionContext.getComputationalLocale();
                // A null locale or null STP names leaves the cached result set's own setting as it
                // is.
                if (computationalLocale != null) {
                    offlineRS.setComputationalLocale(computationalLocale);
                }
                StpNames stpNames = executionContext.getStpNames();
                if (stpNames != null) {
                    offlineRS.setStpNames(stpNames);
                }
                offlineRS.initialise(jdbcResultSet, isDual);
                offlineRS.setConnection(_pfsConnection);
                // Resources are released only after initialise has read from jdbcResultSet.
                offlineRS.releaseResources();
                tabularResult = offlineRS;
            } catch (GenerationException generationException) {
                throw new ExecutionException(
                        IQDataServicesResourceBundle.getMessageFormatter(
                                "SQLInstruction.createTable.GenerationException.txt"),
                        generationException);
            }
        } else {
            tabularResult = new TabularResultSet(jdbcResultSet);
            tabularResult.setConnection(_pfsConnection);
        }

        return tabularResult;
    }

    /*
     * Create a basic JDBC Statement on the given connection.
     *
     * @param executionContext ExecutionContext under which work is to be done.
     * @param sqlConnection    A JDBC Connection object on which to build the Statement.
     * @param options          The ExecutionOptions appropriate to this task.
     */
    public static Statement createStatement(
            ExecutionContext executionContext,
            Connection sqlConnection,
            ExecutionOptions options)
            throws ExecutionException {

        // The statement is scroll-insensitive and read-only, and it is closed by the caller, not
        // here.
        try {
            // Create a scroll-insensitive result set type
            // and a concurrency type CONCUR_READ_ONLY.
            Statement _javaSqlStatement = sqlConnection.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // Any negative limit means no row cap is set. Zero is passed on, and JDBC treats zero
            // as no limit too. For example, 500 gives setMaxRows(500).
            if (options.getMaxOutputRows() > -1) {
                int maxRows =
                        options.getMaxOutputRows();

                _javaSqlStatement.setMaxRows(maxRows);
            }
            return _javaSqlStatement;

        } catch (SQLException e) {
            MessageFormatter errorMsg =
                    IQDataServicesResourceBundle.getMessageFormatter(
                            "SQLInstruction.createStatement.SQLException.txt");
            ExecutionException wrappedException = new ExecutionException(errorMsg, e);
            // With no context there is no SAS log to read, so the root cause is logged directly.
            // It falls back to e when getRootException gives null.
            if (executionContext == null) {
                Throwable t = ChainedException.getRootException(e);
                if (t == null) {
                    t = e;
                }
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(e.getMessage(), t);
                }
            } else {
                readLogForException(
                        executionContext,
                        "  Could not create java.sql.Statement.",
                        e, errorMsg, wrappedException);
            }
            throw wrappedException;
        }
    }

    /**
     * Executes a JDBC Service language instruction and wraps a JDBC ResultSet around the objects returned.
     *
     * @param context             ExecutionContext under which work is to be done.
     * @param statement     JDBC Statement used to execute query.
     * @param JDBCStatementString The JDBC SQL statement to execute.
     */
    public static ResultSet createTable(
            ExecutionContext context,
            Statement statement,
            String JDBCStatementString)
            throws ExecutionException {
        ResultSet jdbcResultSet = null;
        try {
            // The message key takes the statement text as an argument, so the failing SQL appears
            // in the user-facing error.
            jdbcResultSet = statement.executeQuery(JDBCStatementString);
        } catch (SQLException e) {
            MessageFormatter errorMsg =
                    IQDataServicesResourceBundle.getMessageFormatter(
                            "SQLInstruction.createTable.SQLException.fmt.txt",
                            JDBCStatementString);
            ExecutionException wrappedException = new ExecutionException(errorMsg, e);
            readLogForException(
                    context,
                    "  JDBC Statement: " + JDBCStatementString,
                    e, errorMsg, wrappedException);
            throw wrappedException;
        }
        return jdbcResultSet;
    }

    /*
     * Read from the SAS log from the SASJDBCConnection to report feedback for a failed query.
     */
    private static void readLogForException(
            ExecutionContext executionContext,
            String statementString,
            Exception e,
            MessageFormatter errorMsg,
            ExecutionException wrappedException) {
        StringBuffer statementErrors = new StringBuffer();
        SASLogReader.flushLogForError(executionContext, statementErrors);

        SASLogReader.prepException(
                wrappedException,
                errorMsg,
                executionContext,
                statementErrors.toString());

        if (_logger.isEnabled(Level.ERROR)) {
            _logger.error(
                    "An exception occurred while attempting to execute a query." +
                            statementString + "\n" + statementErrors,
                    e);
        }
    }

    /**
     * Creates a dual result set over the given table.
     *
     * @param context             ExecutionContext under which work is to be done.
     * @param statement     JDBC Statement used to create the result set; must be an MVAStatement.
     * @param libref              Library reference of the table.
     * @param tableNm             Name of the table.
     * @param JDBCStatementString The JDBC SQL statement, used for error reporting.
     */
    public static ResultSet createDualResultSet(
            ExecutionContext context,
            Statement statement,
            String libref,
            String tableNm,
            String JDBCStatementString)
            throws ExecutionException {
        ResultSet jdbcResultSet = null;
        try {
            // The cast assumes the statement came from an MVAConnection. Any other Statement
            // throws ClassCastException, not ExecutionException.
            MVAStatement mvaStatment = (MVAStatement) statement;
            return (ResultSet) mvaStatment.createDualResultSet(libref, tableNm, null, null);
        } catch (SQLException e) {
            MessageFormatter errorMsg =
                    IQDataServicesResourceBundle.getMessageFormatter(
                            "SQLInstruction.createTable.SQLException.fmt.txt",
                            JDBCStatementString);
            ExecutionException wrappedException = new ExecutionException(errorMsg, e);
            readLogForException(
                    context,
                    "  JDBC Statement: " + JDBCStatementString,
                    e, errorMsg, wrappedException);
            throw wrappedException;
        }
    }

    /**
     * Wraps the result set with MLS lookups when the execution context has any.
     */
    public static ResultSet addMLSResultSetExtension(
            CredentialResolver resolver,
            ExecutionContext executionContext,
            ResultSet jdbcResultSet)
            throws ExecutionException {
        Locale jdbcResultsLocale =
                executionContext.getComputationalLocale();

        Map<String, MLSLookup> mlsLookups = executionContext.getMLSLookups();
        ResultSet resultSet;
        // A null or empty lookup map returns the same result set with no wrapper.
        if ((mlsLookups == null) || (mlsLookups.size() <= 0)) {
            resultSet = jdbcResultSet;
        } else {
            try {
                resultSet = new MLSResultSet(resolver, jdbcResultSet, jdbcResultsLocale, mlsLookups);
            } catch (SQLException e) {
                throw new ExecutionException(e);
            }
        }
        return resultSet;
    }
}
