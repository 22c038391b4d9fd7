/*
 * Runs a SAS submit instruction and then reads its output table back over JDBC as a tabular
 * result. getLanguageInstruction puts the context's temporary table name into the SAS text, then
 * records a "select * from" query plus the libref and table name. execute runs the base submit
 * first. buildResultSet then reads that recorded query, and buildJdbcResultSet opens a connection,
 * statement and query through SASOperations and may add MLS lookups. The result is wrapped as a
 * TabularResultSet and stored on the execution context with the effective computational locale and
 * StpNames.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.EmptyResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.ResultSetUpdateInterface;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CredentialResolver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SASSubmitInstruction extends AbstractSASSubmitInstruction {

    /**
     * Placeholder text searched for in the SAS statement and output table name. When null, no
     * table substitution happens and no JDBC query is recorded.
     */
    protected String _resultTableReplacementPattern = null;
    protected String _sasStatement = null;
    /**
     * Last SAS text produced by getLanguageInstruction, after substitution; getText prefers it
     * over the raw statement.
     */
    protected String _resolvedSasStatement = null;
    protected DataSelection _dataSelection = null;
    /**
     * Optional table name template that may contain the replacement pattern. When set, it
     * overrides the temporary table name as the table the JDBC query reads.
     */
    private String _outputTableName;

    /**
     * Query that buildResultSet runs; only set through setJDBCStatementString, so it stays null
     * until getLanguageInstruction has run with a non-null pattern.
     */
    private String _jdbcStatementString = null;
    private ExecutionOptions _executionOptions = null;

    /**
     * Parts of the result table name split at the first dot; set together with the JDBC statement
     * string.
     */
    protected String _libref;
    protected String _tableNm;

    static final Logger _logger =
            LogManager.getLogger(
                    SASSubmitInstruction.class);

    public SASSubmitInstruction(String sasStatement, String resultTableReplacementPattern,
            ExecutionOptions executionOptions,
            DataSelection dataSelection) {
        _sasStatement = sasStatement;
        setExecutionOptions(executionOptions);
        _resultTableReplacementPattern = resultTableReplacementPattern;
        _dataSelection = dataSelection;
    }

    @Override
    public void execute()
            throws ExecutionException {
        // The base submit must finish first so the result table exists before the JDBC query reads
        // it.
        super.execute();
        ResultSetInterface resultSet = buildResultSet();
        ExecutionContext executionContext =
                getExecutionContext();

        // The result is stored before the locale and StpNames are set; both are applied to the
        // same object, so the context sees them.
        executionContext.setResult(resultSet);

        // The locale is derived from the data selection together with the context, not taken
        // straight from the context.
        Locale effectiveComputationLocale =
                GenerationUtil.getEffectiveComputationalLocale(
                        _dataSelection,
                        executionContext);

        // Only result sets that accept updates get the locale and StpNames; other
        // ResultSetInterface types are left as built.
        if (resultSet instanceof ResultSetUpdateInterface) {
            ((ResultSetUpdateInterface) resultSet).setComputationalLocale(effectiveComputationLocale);
            StpNames stpNames = executionContext.getStpNames();
            ((ResultSetUpdateInterface) resultSet).setStpNames(stpNames);
        }
    }


    protected ResultSet buildJdbcResultSet(ExecutionContext executionContext,
            ExecutionOptions executionOptions,
            String jdbcStatement)
            throws ExecutionException {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Executing an SASSubmitInstruction query, formatting=" +
                    executionOptions.isFormatted());
        }

        ResultSet ret = null;
        // Any effective ExportRule on the data selection means no rows are read back: no JDBC
        // connection is opened and an EmptyResultSet is returned.
        List<ExportRule> returnList = _dataSelection.getEffectiveRules(ExportRule.class);
        if (returnList.isEmpty()) {
            // Order matters: the connection applies the formatting option, the statement applies
            // the max row limit, then the query runs on that statement.
            Connection sqlConnection = SASOperations.createConnection(executionContext, executionOptions);
            Statement statement = SASOperations.createStatement(executionContext, sqlConnection, executionOptions);
            ResultSet jdbcResultSet = SASOperations.createTable(executionContext, statement, jdbcStatement);
            CredentialResolver resolver =
                    IQModelImplUtilities.getResolver(_dataSelection);
            // The JDBC result is wrapped with MLS lookups only when the context has any; otherwise
            // it is returned unchanged.
            ret = SASOperations.addMLSResultSetExtension(resolver, executionContext, jdbcResultSet);
        } else {
            ret = new EmptyResultSet();
        }
        return ret;
    }


    protected ResultSetInterface buildResultSet()
            throws ExecutionException {
        ExecutionContext executionContext =
                getExecutionContext();
        ExecutionOptions executionOptions =
                getExecutionOptions();

        String jdbcStatement = getJDBCStatementString();
        ResultSet jdbcResultSet = buildJdbcResultSet(executionContext, executionOptions, jdbcStatement);
        // The false argument is passed to the offline result set's initialisation as its dual
        // flag.
        TabularResultSet tabularResult = SASOperations.createTabularResultSet(jdbcResultSet, executionContext, false);
        return tabularResult;
    }


    @Override
    protected String getLanguageInstruction() {
        String sasStatementString = getSasStatement();
        if (_resultTableReplacementPattern != null) {
            ExecutionContext executionContext = getExecutionContext();
            String resultTableName = executionContext.getTemporaryTableName();
            sasStatementString = GenerationUtil.replaceTableName(
                    sasStatementString, _resultTableReplacementPattern, resultTableName);
            // With an output table name, the pattern inside that template is replaced by the
            // temporary name, and the result becomes the table to select from.
            if (_outputTableName != null) {
                resultTableName = GenerationUtil.replaceTableName(
                        _outputTableName, _resultTableReplacementPattern, resultTableName);
            }
            // Split the result table name into libref and table name, defaulting the libref to WORK
            String directLibref, directTableNm;
            // Splits at the first dot. For example, "SASUSER.OUT" gives libref SASUSER and table
            // OUT, "OUT" gives libref WORK and table OUT, and "A.B.C" gives libref A and table
            // "B.C".
            int indexOfDot = resultTableName.indexOf('.');
            if (indexOfDot != -1) {
                directLibref = resultTableName.substring(0, indexOfDot);
                directTableNm = resultTableName.substring(indexOfDot + 1, resultTableName.length());
            } else {
                directLibref = "WORK";
                directTableNm = resultTableName;
            }
            setJDBCStatementString("select * from " + resultTableName, directLibref, directTableNm);
        }
        // Stored so getText later reports the exact text that was produced here.
        setResolvedSasStatement(sasStatementString);
        _logger.debug(sasStatementString);
        return sasStatementString;
    }

    /**
     * Computes the same table name that getLanguageInstruction selects from, without splitting it
     * or recording a query; returns null when there is no replacement pattern.
     */
    public String getResultTableName() {
        String resultTableName = null;
        if (_resultTableReplacementPattern != null) {
            resultTableName = getExecutionContext().getTemporaryTableName();
            if (_outputTableName != null) {
                resultTableName = GenerationUtil.replaceTableName(
                        _outputTableName, _resultTableReplacementPattern, resultTableName);
            }
        }
        return resultTableName;
    }


    @Override
    protected void delay() {
        // Waits for the client requested delay before the SAS language
        // instruction is sent to SAS.
        int clientRequestedQueryDelayInSeconds = getClientRequestedQueryDelayInSeconds();

        if (_logger.isDebugEnabled()) {
            _logger.debug("Start of client requested query delay of " +
                    Integer.toString(clientRequestedQueryDelayInSeconds) +
                    " seconds.");
        }
        try {
            // Multiplying by 1000L keeps the product a long. For example, 5 seconds gives 5000 ms.
            // An interrupt ends the wait early; its status is restored so callers can see it.
            Thread.sleep(clientRequestedQueryDelayInSeconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        _logger.debug("End of client requested query delay.");
    }

    @Override
    protected boolean readSASOutput() {
        return true;
    }

    public String getSasStatement() {
        return _sasStatement;
    }

    public void setSasStatement(String sasStatement) {
        _sasStatement = sasStatement;
    }

    public String getResolvedSasStatement() {
        return _resolvedSasStatement;
    }

    public void setResolvedSasStatement(String sasStatement) {
        _resolvedSasStatement = sasStatement;
    }

    /**
     * Before getLanguageInstruction has run, this substitutes the temporary table name directly
     * into the raw statement. It does not apply the output table name template, and it returns the
     * raw statement unchanged when there is no context.
     */
    @Override
    public String getText()
            throws GenerationException, MetadataException {
        String sasStatement = getResolvedSasStatement();
        if (sasStatement == null) {
            sasStatement = getSasStatement();
            ExecutionContext executionContext =
                    getExecutionContext();
            if (executionContext != null) {
                String resultTableName = executionContext.getTemporaryTableName();

                sasStatement = GenerationUtil.replaceTableName(
                        sasStatement, _resultTableReplacementPattern,
                        resultTableName);
            }
        }
        return sasStatement;
    }

    public void setOutputTableName(String tableName) {
        _outputTableName = tableName;
    }

    public String getOutputTableName() {
        return _outputTableName;
    }


    @Override
    protected void writeOutStatment(String sasStatementString) {
        // The SASQueryServices property takes priority; the IQ property is consulted only when the
        // first is unset, and neither being set means nothing is written.
        String writeSasStatements =
                System.getProperty("SASQueryServices.writeSasStatements");
        if (writeSasStatements == null) {
            writeSasStatements =
                    System.getProperty("IQ.writeSasStatements");
        }
        if (writeSasStatements != null) {
            // The values System.err and System.out are matched case-insensitively; any other value
            // is treated as a file path.
            if (writeSasStatements.equalsIgnoreCase("System.err")) {
                System.err.println(sasStatementString);
            } else if (writeSasStatements.equalsIgnoreCase("System.out")) {
                System.out.println(sasStatementString);
            } else {
                PrintStream ps = null;
                try {
                    // The file is opened in append mode, so each statement is added after earlier
                    // ones rather than replacing them.
                    OutputStream out = new FileOutputStream(writeSasStatements, true);
                    ps = new PrintStream(out);
                    ps.println(sasStatementString);
                } catch (IOException io) {
                    MessageFormatter msg =
                            IQDataServicesResourceBundle.getMessageFormatter(
                                    "SASSubmitInstruction.writeStatementFailed.fmt.txt",
                                    writeSasStatements, io, "SASQueryServices.writeSasStatements");
                    if (_logger.isEnabled(Level.ERROR)) {
                        _logger.error(msg.toString(), io);
                    }
                } finally {
                    // Closing the PrintStream also closes the file stream; ps stays null if
                    // opening the file failed, so there is nothing to close.
                    if (ps != null) {
                        ps.close();
                    }
                }
            }
        }
    }

    private synchronized int getClientRequestedQueryDelayInSeconds() {
        // The value -1 marks the first property as unset, so the IQ property is read with a
        // default of 0. For example, with neither property set the delay is 0 seconds, and an
        // explicit -1 also falls through to the second property.
        int ret = IQSystemProperties.getIntProperty("SASQueryServices.QueryDelaySeconds", -1);
        if (ret == -1) {
            ret = IQSystemProperties.getIntProperty("SAS.IQ.QueryDelaySeconds", 0);
        }
        return ret;
    }


    @Override
    protected MessageFormatter getGeneralFailureMsg() {
        return IQDataServicesResourceBundle.getMessageFormatter(
                "SASSubmitInstruction.submitLanguageInstructions.GenericError.txt");
    }

    public ExecutionOptions getExecutionOptions() {
        return _executionOptions;
    }

    public void setExecutionOptions(ExecutionOptions executionOptions) {
        _executionOptions = executionOptions;
    }

    public String getJDBCStatementString() {
        return _jdbcStatementString;
    }

    /**
     * The query, libref and table name are replaced together so they always describe the same
     * table.
     */
    public void setJDBCStatementString(
            @Nonnull String statementString,
            @Nullable String libref,
            @Nullable String tableNm) {
        _jdbcStatementString =
                statementString;
        _libref =
                libref;
        _tableNm =
                tableNm;
    }
}
