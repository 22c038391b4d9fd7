/*
 * Re-runs the run-group stored procedure for an automated EI analysis, identified by the internal
 * form of the analysis ID. It queues only that one task. Once the job finishes, it returns the
 * error list the job stored under "itcWarrantyLogErrors".
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class ValidateEIAutomatedCommand extends BaseCommand {
    
    private InvokeUpdateRunGroupStoredProcTask _taskUpdateRunGroup;

    public ValidateEIAutomatedCommand(SessionInfo si, EIAnalysis anal) {
        super(si);

        // The analysis and its ID must be non-null, because a null here throws a
        // NullPointerException during construction.
        _taskUpdateRunGroup = new InvokeUpdateRunGroupStoredProcTask(si, anal.getAnalysisId().getInternalRep());
    }

    @Override
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);

        tasks.add(_taskUpdateRunGroup);
        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        List results = null;
        try {
            // A value that is not a List fails the cast, while a QueuingException is wrapped as a
            // WarrantyException.
            results = (List) job.getInterTaskResult("itcWarrantyLogErrors");
        } catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return results;
    }   
}
