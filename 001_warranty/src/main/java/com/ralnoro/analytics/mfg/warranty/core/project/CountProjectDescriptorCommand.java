/*
 * Counts project descriptors with a two-step command. preprocess queues a single SQL task whose
 * doExecute asks ProjectReader for the count over the task's own connection. postprocess then
 * returns whatever the finished job holds under the inter-task name "itcSqlResult".
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * This command counts the project descriptors.
 */
public class CountProjectDescriptorCommand extends BaseCommand
{
    public CountProjectDescriptorCommand(SessionInfo si)
    {
        super(si);
    }

    /**
     * Builds the one-element task list that the command runs. Each call creates a fresh task bound
     * to the current session info.
     */
    protected List preprocess() throws WarrantyException
    {
        ArrayList tasks = new ArrayList(1);
        tasks.add(new CountProjectDescriptorTask(getSessionInfo()));
        return tasks;
    }

    /**
     * The count is not read from the task object. It comes back through the job's inter-task
     * results, and the value is returned uncast.
     */
    protected Object postprocess(JobInterface job) throws WarrantyException
    {
        Object result = null;
        try
        {
            result = job.getInterTaskResult("itcSqlResult");
        }
        catch (QueuingException e)
        {
            // Queue-level lookup failures reach callers as WarrantyException, with the
            // QueuingException kept as the cause.
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return result;
    }


    static class CountProjectDescriptorTask extends BaseSqlTask
    {
        public CountProjectDescriptorTask(SessionInfo si)
        {
            super(si);
        }

        /**
         * The reader is created for each execution, so it works only over the connection that
         * BaseSqlTask supplies to this call.
         */
        protected Object doExecute(Connection dbx) throws WarrantyException
        {
            ProjectReader reader = new ProjectReader(getSQLUtil(), dbx);
            return reader.countProjectDescriptors();
        }
    }

}
