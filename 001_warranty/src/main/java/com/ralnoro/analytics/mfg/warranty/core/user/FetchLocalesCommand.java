/*
 * Looks up the locales available to a session as a queued command. The constructor builds one task
 * bound to the session, and preprocess hands back that task as the only entry of its list.
 * Postprocess reads the job's inter-task result stored under itcSqlResult and returns it without
 * conversion. The nested task reads the locales through a FetchLocales helper built on the
 * connection it is given.
 */
package com.ralnoro.analytics.mfg.warranty.core.user;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.user.FetchLocales;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class FetchLocalesCommand
    extends BaseCommand
{
    private FetchLocalesTask _task;



    public FetchLocalesCommand(SessionInfo si)
    {
        super(si);
        _task = new FetchLocalesTask(si);
    }



    protected List preprocess()
        throws WarrantyException
    {
        // Capacity 1 because exactly one task is returned, and it is the same instance built in
        // the constructor on every call.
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
            // A queue failure while fetching the result is rewrapped so callers see only
            // WarrantyException.
            throw new WarrantyException("Failed to retrieve available locales in "
                + "postprocess", qe);
        }

        return result;
    }



    static class FetchLocalesTask
        extends BaseSqlTask
    {
        protected FetchLocalesTask(SessionInfo si)
        {
            super(si);
        }



        /**
         * The connection comes from the caller and is not closed here.
         */
        protected Object doExecute(Connection dbx)
            throws WarrantyException
        {
            FetchLocales reader = new FetchLocales(getSQLUtil(), dbx);
            return reader.getAvailableLocales(getSessionInfo());
        }
    }
}
