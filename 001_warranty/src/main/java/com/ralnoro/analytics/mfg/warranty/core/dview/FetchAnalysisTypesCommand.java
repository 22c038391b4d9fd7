/*
 * Fetches the analysis types map by running one SQL task and reading its output back from the job.
 * preprocess picks the task by the caching flag: the cached variant asks the MetadataCache
 * singleton, and the non-cached one builds a new MetadataReader on each run. Either task stores
 * the map as an inter-task result under the shared key, and postprocess reads that same key from
 * the job, so both sides must agree on it.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a command to read the analysis types map from the queue manager.
 */
public class FetchAnalysisTypesCommand extends BaseCommand {

    /**
     * Key shared by both task variants and by postprocess; renaming it on one side only would make
     * postprocess read a different slot.
     */
    private static final String ITRNAME_ANALSYS_TYPES_MAP = "AnalysisTypesMap";

    private boolean _useCachedResults = false;
    private TaskInterface _task;
    
    public FetchAnalysisTypesCommand(SessionInfo si, boolean useCachedResults) {
        super(si);
        _useCachedResults = useCachedResults;
    }

    /**
     * {@inheritDoc}
     */
    protected List preprocess() throws WarrantyException {
        List tasks = new ArrayList();
        // The flag is fixed by the constructor, so one command always builds the same variant.
        if (_useCachedResults) {
            _task = new FetchAnalysisTypesCachedTask(getSessionInfo());
        }
        else {
            _task = new FetchAnalysisTypesNonCachedTask(getSessionInfo());            
        }

        tasks.add(_task);
        return tasks;
    }

    /**
     * {@inheritDoc}
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object result = null;
        try {
            // Any exception from the job, not only a queuing error, is wrapped in a
            // WarrantyException with the cause kept.
            result = job.getInterTaskResult(ITRNAME_ANALSYS_TYPES_MAP);
        } catch (Exception e) {
            throw new WarrantyException("Failed to retrieve the analysis types map", e);
        }
        return result;
    }

    /**
     * Creates a task to fetch the analysis types map by utilizing the MetadataCache object.
     */
    class FetchAnalysisTypesCachedTask extends BaseSqlTask {

        protected FetchAnalysisTypesCachedTask(SessionInfo si) {
            super(si);
        }

        /**
         * {@inheritDoc}
         */
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            insertInterTaskResult(ITRNAME_ANALSYS_TYPES_MAP,
            MetadataCache.instance().getAnalysisTypesMap(getSQLUtil(), getJdbcConnection()));            
            
            // The map travels through the inter-task result, not the return value, which is why
            // postprocess reads the named key.
            return null;
        }
    }    
    
    class FetchAnalysisTypesNonCachedTask extends BaseSqlTask {

        protected FetchAnalysisTypesNonCachedTask(SessionInfo si) {
            super(si);
        }

        /**
         * {@inheritDoc}
         */
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {

            // A new reader is built for each run with the task's SQL utility and connection,
            // bypassing MetadataCache.
            MetadataReader reader = new MetadataReader(getSQLUtil(), getJdbcConnection());
            insertInterTaskResult(ITRNAME_ANALSYS_TYPES_MAP,
                reader.getAnalysisTypesMap());
            return null;
        }
    }


}
