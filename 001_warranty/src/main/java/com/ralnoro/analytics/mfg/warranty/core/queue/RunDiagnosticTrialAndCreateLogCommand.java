/*
 * Runs a SAS fragment and/or SQL statements as tasks of one job and returns the absolute path of
 * that job's log. The inner task classes read the outer fields for the code, the queries and the
 * locale number format. The SQL task writes each statement, its row or update counts and any stack
 * traces into the job log instead of throwing. The SAS task does not treat SAS log errors as fatal
 * to the job, so the log gathers output from every statement.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.wsps.TaskWspsSas;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.io.File;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Command class that runs a SAS code fragment and/or SQL queries and returns the path of the job log.
 *
 */
public class RunDiagnosticTrialAndCreateLogCommand extends BaseCommand
{
    private String _sasCode;
    private String _sqlQuery;
    /**
     * Built from the session locale and used for counts written to the log. For example, 12345
     * rows can print as "12,345" in an English locale.
     */
    private NumberFormat _numFmt;

    /**
     * Constructor
     *
     * @param si
     */
    public RunDiagnosticTrialAndCreateLogCommand(SessionInfo si, String sasCode, String sqlQuery)
    {
        super(si);
        _sasCode = sasCode;
        _sqlQuery = sqlQuery;
        _numFmt = NumberFormat.getInstance(si.getLocale());
    } //-- CONSTRUCTOR --//

    /**
     * Creates one task for the SAS code and one task per semicolon-separated SQL query.
     *
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
     * @throws WarrantyException
     */
    protected List preprocess() throws WarrantyException
    {
        List tasks = new ArrayList();

        if(QueueClientUtil.isEmpty(_sasCode) == false)
        {
            // When both inputs are present, the SAS task comes first in the list, ahead of all SQL
            // tasks.
            tasks.add(new RunSASSnippetTask());
        }

        if(QueueClientUtil.isEmpty(_sqlQuery) == false)
        {
            // Every semicolon splits, including one inside a string literal. Input "select 1;
            // ;select 2" gives two tasks, because whitespace-only pieces are dropped after
            // trimming.
            StringTokenizer tokens = new StringTokenizer(_sqlQuery, ";");
            while(tokens.hasMoreTokens())
            {
                String query = tokens.nextToken().trim();
                if(QueueClientUtil.isEmpty(query) == false)
                {
                    // The tokenizer drops delimiters, so the semicolon is added back. "select 1"
                    // becomes "select 1;".
                    tasks.add(new RunSQLQueryTask(query + ";"));
                }
            }
        }

        if(tasks.size() == 0)
        {
            // Empty SAS code and empty SQL together are rejected with an unchecked exception, not
            // a WarrantyException.
            throw new IllegalArgumentException("Must have either a SAS code fragment and/or a SQL query");
        }
        return tasks;
    } //-- PROTECTED LIST PREPROCESS --//

    protected Object postprocess(JobInterface job) throws WarrantyException
    {
        String jobLogPath = null;
        try
        {
            File jobLogFile = QueueUtil.getJobLogFile(job);
            jobLogPath = jobLogFile.getAbsolutePath();
        }
        catch(Exception e)
        {
            throw new WarrantyException("Failed to retrieve job log file path from job",e);
        }
        return jobLogPath;
    } //-- PROTECTED OBJECT POSTPROCESS --//

    private class RunSASSnippetTask extends TaskWspsSas
    {
        public RunSASSnippetTask()
        {
            super("DiagnosticTrialSASCode",null);
        } //-- CONSTRUCTOR --//

        public boolean treatSASLogErrorsAsFatalToJob()
        {
            return false;
        } //-- PUBLIC BOOLEAN TREATSASLOGERRORSASFATALTOJOB --//

        public String[] getSasCode()
        {
            // Splits on newline only. Blank lines disappear because StringTokenizer skips empty
            // tokens, and a trailing "\r" from CRLF input stays on each line. "data a;\n\nrun;"
            // becomes {"data a;", "run;"}.
            StringTokenizer tokens = new StringTokenizer(_sasCode, "\n");
            List lines = new ArrayList();
            while(tokens.hasMoreTokens())
            {
                String token = tokens.nextToken();
                lines.add(token);
            }
            String[] sasCode = new String[lines.size()];
            for(int i=0; i<lines.size(); i++)
            {
                sasCode[i] = (String) lines.get(i);
            }
            return sasCode;
        } //-- PUBLIC STRING[] GETSASCODE --//
    } //-- PRIVATE CLASS RUNSASSNIPPETTASK EXTENDS TASKWSPSSAS --//

    private class RunSQLQueryTask extends TaskJdbcSql
    {
        private String _query;

        public RunSQLQueryTask(String query)
        {
            super(null, 3);
            _query = query;
        } //-- CONSTRUCTOR --//

        public String getSql()
        {
            // The statement is written to the log each time the SQL is requested, with "<br>" to
            // break the log line.
            getOwningJob().logJobComment(_query + "<br>");
            return _query;
        } //-- PUBLIC STRING GETSQL --//

        public void handleResultSet(ResultSet resultSet)
        {
            long rowCount = 0;
            try
            {
                // Counts rows by reading the whole result set. A read error is written to the job
                // log as a stack trace and is not thrown.
                while(resultSet.next())
                {
                    rowCount++;
                }
                getOwningJob().logJobComment("Read row count from result set: " + _numFmt.format(rowCount) + "<br>");
            }
            catch(Exception e)
            {
                getOwningJob().logJobComment(QueueClientUtil.getStackTrace(e));
            }
        } //-- PUBLIC VOID HANDLERESULTSET --//

        public void handleUpdateCount(int resultCount, int tryCount)
        {
            // The update count is written as is, and the try count is formatted with the locale.
            getOwningJob().logJobComment("Result updated count: " + resultCount + " try count: " + _numFmt.format(tryCount) + "<br>");
        } //-- PUBLIC VOID HANDLEUPDATECOUNT --//

        public void execute() throws QueuingException
        {
            try
            {
                // Any exception from the JDBC run is logged into the job log and swallowed. A
                // failing query does not stop the command, and its error appears in the log the
                // command returns.
                super.execute();
            }
            catch(Exception e)
            {
                getOwningJob().logJobComment(QueueClientUtil.getStackTrace(e));
            }
        } //-- PUBLIC VOID EXECUTE --//
    }
}
