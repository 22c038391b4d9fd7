/*
 * Cleans up mid-tier jobs after analyses are deleted. It reads a set of IDs from the inter-task
 * result named after DeleteAnalysisResultTask and deletes the "AnalyticRunJob" job for each ID
 * through MiscUtil. Both DeleteProjectMetadataCommand and DeleteProjectNodeCommand queue it after
 * a task that publishes that set.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.analysis.DeleteAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;

import java.util.Iterator;
import java.util.Set;

/**
 * This task will consume inter-task result from {@link DeleteAnalysisResultTask}
 * and delete any possible project-related Analytic Run Job on the mid-tier.
 *
 */
public class DeletePossibleProjectRelatedAnalysisJobs extends TaskJava
{
    public DeletePossibleProjectRelatedAnalysisJobs()
    {
        super(null);
    }

    /**
     * Always reports itself as a cleanup task.
     */
    public boolean getIsCleanupTask()
    {
        return true;
    }

    public void execute()
    {
        try
        {
            Set idsOfDeletedAnalyses = (Set)
                getInterTaskResult(DeleteAnalysisResultTask.class.getName());
            // A missing or empty set means there is nothing to clean up, and the task finishes
            // without error.
            if (idsOfDeletedAnalyses != null && !idsOfDeletedAnalyses.isEmpty())
            {
                Iterator ids = idsOfDeletedAnalyses.iterator();
                while (ids.hasNext())
                {
                    ID id = (ID)ids.next();
                    MiscUtil.deleteMidTierAnalysisJobGivenParameters(
                        id, "AnalyticRunJob");
                }
            }
        }
        catch (Exception e)
        {
            // Errors are recorded on the task instead of thrown. A failure on one ID also skips
            // every ID the iterator had not yet reached.
            setExecutionError(e);
        }
    }
}
