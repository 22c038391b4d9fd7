package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class FetchEIAlertActiveSubscribersCommand extends BaseCommand {

    public FetchEIAlertActiveSubscribersCommand(SessionInfo si) {
        super(si);
    }

    @Override
    protected List preprocess() throws WarrantyException {
        // Only one task is queued. postprocess reads its output from "itcSqlResult", so the result
        // must be stored under that key.
        List tasks = new ArrayList(1);
        tasks.add(new FetchEIAlertActiveSubscribersTask(getSessionInfo()));
        return tasks;
    }

    /**
     * Get the result from the FetchEIAlertActiveSubscribersTask. Will throw an exception if the results cannot be
     * retrieved.
     * 
     * @param job
     *            the job
     * @return the active subscribers
     * @throws WarrantyException
     *             if the inter task results are not available
     */
    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object result = null;
        try {
            // Not cast, so whatever is stored under the key is passed through unchanged. A
            // QueuingException is wrapped with a message.
            result = job.getInterTaskResult("itcSqlResult");
        } catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return result;
    }
}
