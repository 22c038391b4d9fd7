package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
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
 * A class for fetching analysis type metadata for all Warranty Types.
 */
public class FetchAnalysisTypeCommand extends BaseCommand {

    /**
     * Creates a new command for fetching all analysis types, including their
     * warranty types.
     * 
     * @param sessionInfo meta data session information
     */
    public FetchAnalysisTypeCommand(SessionInfo sessionInfo) {
        super(sessionInfo);
    }
    
    /*
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
     */
    @Override
    protected List preprocess() throws WarrantyException {
        // Exactly one SQL task runs for this command.
        ArrayList tasks = null;
        
        tasks = new ArrayList(1);
        tasks.add(new FetchAnalysisTypeTask(this.getSessionInfo()));

        return tasks;
    }

    /*
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface)
     */
    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object result = null;
        
        try {  
            // The command's result is whatever the job holds under "itcSqlResult". A
            // QueuingException is rethrown as a WarrantyException.
            result = job.getInterTaskResult("itcSqlResult");
        } catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }

        return result;
    }
    
    /**
     * A static nested class, so the task holds no reference to the enclosing command.
     */
    static class FetchAnalysisTypeTask extends BaseSqlTask {

        /**
         * @param si session information
         */
        public FetchAnalysisTypeTask(SessionInfo si) {
            super(si);
        }

        /*
         * Reads the analysis types from the metadata cache when caching is active,
         * otherwise directly from the database.
         */
        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException {
        	// Caching is checked on each execution, so the cache and a direct database read both
        	// serve the same request.
        	if (MetadataCache.isCachingActive()) {
        		return MetadataCache.instance().getAnalysisTypes(getSQLUtil(), dbx, null);
        	} else {
        		MetadataReader reader = new MetadataReader(this.getSQLUtil(), dbx);
            	return reader.getAnalysisTypes(null);
        	}
        }
    }
}
