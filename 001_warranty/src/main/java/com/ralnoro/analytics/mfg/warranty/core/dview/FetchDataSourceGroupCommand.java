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
 * Provides a command to read data source group metadata from the queue manager.
 */
public class FetchDataSourceGroupCommand extends BaseCommand {

    /**
     * Decides whether doExecute reads through the shared MetadataCache or queries directly with a
     * new MetadataReader.
     */
    private boolean _isCachingActive;
    
    /**
     * Instantiates an instance of <code>FetchDataSourceGroupCommand</code>.
     * 
     * @param si the session info.
     * @param isCachingActive the flag indicating if the metadata caching is active
     */
    public FetchDataSourceGroupCommand(SessionInfo si, boolean isCachingActive) {
        super(si);
        _isCachingActive = isCachingActive;
    }

    /**
     * {@inheritDoc}
     */
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        // A new task is built on every preprocess call, unlike the sibling commands that hand off
        // a single task built in their constructor.
        tasks.add(new FetchDataSourceGroupTask(getSessionInfo()));
        return tasks;
    }

    /**
     * {@inheritDoc}
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        try {
            // Read under the same "itcSqlResult" name as the other fetch commands. The task
            // returns its result from doExecute rather than inserting a named result.
            return job.getInterTaskResult("itcSqlResult");
        }
        catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
    }

    /**
     * Creates a task to fetch the data source groups by utilizing
     * the metadata cache or a MetadataReader object.
     */
    class FetchDataSourceGroupTask extends BaseSqlTask {

        public FetchDataSourceGroupTask(SessionInfo si) {
            super(si);
        }

        /**
         * {@inheritDoc}
         */
        protected Object doExecute(Connection dbx) throws WarrantyException {
            
            Object returnObj = null;         
            // The flag belongs to the enclosing command and is read when the task executes.
            if (_isCachingActive) {
                returnObj = MetadataCache.instance().getDataSourceGroups(getSQLUtil(),
                        dbx);
            }       
            else {
                
                MetadataReader reader = new MetadataReader(getSQLUtil(), dbx);
                returnObj = reader.getDataSourceGroups();
            }
            
            return returnObj;
        }
    }
}
