/*
 * Fetches a session's logon history through the same one-task command pattern. The constructor
 * creates a single history task for the session, and preprocess returns it alone. Postprocess
 * pulls the value stored under itcSqlResult from the job and returns it uncast. The task itself
 * delegates the query to FetchLogonHistory, using the SQL utility and connection it is handed.
 */
package com.ralnoro.analytics.mfg.warranty.core.user;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.user.FetchLogonHistory;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class FetchLogonHistoryCommand
    extends BaseCommand
{
    private FetchHistoryTask _task;



    public FetchLogonHistoryCommand(SessionInfo si)
    {
        super(si);
        _task = new FetchHistoryTask(si);
    }



    protected List preprocess()
        throws WarrantyException
    {
        // A fresh one-element list wrapping the task created in the constructor.
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        return tasks;
    }



    protected Object postprocess(JobInterface job)
        throws WarrantyException
    {
        Object result = null;

        try
        {
            result = job.getInterTaskResult("itcSqlResult");
        }
        catch (QueuingException qe)
        {
            // QueuingException is converted so the command's callers deal with a single checked
            // exception type.
            throw new WarrantyException("Failed to retrieve user logon history "
                + " in postprocess", qe);
        }

        return result;
    }

    static class FetchHistoryTask
        extends BaseSqlTask
    {
        protected FetchHistoryTask(SessionInfo si)
        {
            super(si);
        }

        /**
         * The connection is passed in by the caller and is neither opened nor closed in this
         * method.
         */
        protected Object doExecute(Connection dbx)
        throws WarrantyException
        {
            FetchLogonHistory reader = new FetchLogonHistory(getSQLUtil(), dbx);
            return reader.fetchHistory(getSessionInfo());
        }
    }
}
