/*
 * Returns the list of Emerging Issues types read from the database. preprocess queues one SQL
 * task, whose doExecute gets the types through an EIAnalysisReader on the task's connection.
 * postprocess then reads the job's "itcSqlResult" inter-task result and returns it to the caller.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class FetchEmergingIssueTypesCommand extends BaseCommand {

    public FetchEmergingIssueTypesCommand(final SessionInfo si) {
        super(si);
    }

    @Override
    protected List preprocess() throws WarrantyException {
        // we simply need the task to handle the work
        ArrayList tasks = new ArrayList(1);
        tasks.add(new FetchEmergingIssueTypesTask(getSessionInfo()));
        return tasks;
    }

    @Override
    protected Object postprocess(final JobInterface job) throws WarrantyException {
        // A QueuingException from the result lookup is rethrown wrapped in a WarrantyException,
        // keeping it as the cause.
        try {
            return job.getInterTaskResult("itcSqlResult");
        } catch (QueuingException qe) {
            throw new WarrantyException("Failed to retrieve results in postprocess", qe);
        }
    }

    /**
     * Static nested task, so it holds no reference to the enclosing command; it needs only the
     * session info.
     */
    private static class FetchEmergingIssueTypesTask extends BaseSqlTask {
        public FetchEmergingIssueTypesTask(final SessionInfo si) {
            super(si);
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException {
            // obtain the reader
            EIAnalysisReader eiReader = new EIAnalysisReader(getSQLUtil(), dbx);

            // try to read the EI types
            List eiTypes = eiReader.readEITypes();

            // return the types we found
            return eiTypes;
        }
    }
}
