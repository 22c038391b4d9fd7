/*
 * Reads one analysis twice, once with the boolean flag of readAnalysis set to true and once set to
 * false, and returns both objects paired so a caller can compare them. The command holds the
 * analysis ID. Its single queued task reads that ID through the enclosing instance, stores the
 * pair under AnalysisObjectsToCompare, and postprocess reads that name back. The task is a
 * non-static inner class, so it is tied to the command whose ID it reads.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheTestResultsToCompare;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * FetchUnitTestAnalysisCommand.
 */
public class FetchUnitTestAnalysisCommand extends BaseCommand
{
    
    // ==== INSTANCE VARS ====
    private static final String ITRNAME_ANALYSIS_OBJECTS_TO_COMPARE = "AnalysisObjectsToCompare"; //$NON-NLS-1$

    /**
     * Set only by the constructor and read by the task at execution time; it is not checked for
     * null here.
     */
    private ID _analId = null;
    
    /**
     * Constructor for FetchUnitTestAnalysisCommand.
     * 
     * @param si Session information.
     */
    public FetchUnitTestAnalysisCommand(SessionInfo si, ID analId)
    {
        super(si);
        _analId = analId;
    }

    /**
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
     */
    protected List preprocess() throws WarrantyException
    {
        // Put tasks to be executed in the process into a list and return them.
        List tasks = new ArrayList();

        // Add tasks
        tasks.add(new FetchUnitTestAnalysisTask(getSessionInfo()));

        return tasks;
    }

    /**
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(JobInterface)
     */
    protected Object postprocess(JobInterface job) throws WarrantyException
    {
        // Return the cached and non-cached analysis objects for comparison
        try
        {
            // Returns the CacheTestResultsToCompare stored by the task; any exception while
            // fetching it is wrapped in a WarrantyException.
            return job.getInterTaskResult(ITRNAME_ANALYSIS_OBJECTS_TO_COMPARE);
        }
        catch (Exception e)
        {
            throw new WarrantyException("Failed to retrieve project-based analysis IDs", e); //$NON-NLS-1$
        }
    }

    /**
     * Task class to read an analysis with and without the cache.
     */
    class FetchUnitTestAnalysisTask extends BaseSqlTask
    {
        /**
         * Constructor.
         * 
         * @param si Session information.
         */
        protected FetchUnitTestAnalysisTask(SessionInfo si)
        {
            super(si);
        }

        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
        {
            AnalysisReader reader = new AnalysisReader(getSQLUtil(), dbx);
            // The two reads differ only in the boolean argument and run one after the other with
            // the same reader on the same connection.
            Analysis cachedAnalysis = reader.readAnalysis(_analId, true);
            Analysis nonCachedAnalysis = reader.readAnalysis(_analId, false);
            // The cached result goes first in the pair and the non-cached second; the null return
            // is unused, since postprocess reads this inter-task result instead.
            insertInterTaskResult(ITRNAME_ANALYSIS_OBJECTS_TO_COMPARE,new CacheTestResultsToCompare(cachedAnalysis,nonCachedAnalysis));
            return null;
        }
    }

}
