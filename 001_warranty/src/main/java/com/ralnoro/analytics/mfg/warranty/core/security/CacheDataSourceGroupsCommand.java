/*
 * Fetches the data source groups for one locale from the shared MetadataCache and returns them
 * from the command. preprocess queues a single task that carries the locale. The task's doExecute
 * passes the SQL utility, its connection and the locale's string form to the cache, and returns
 * the list it gets back. postprocess reads the job's inter-task result under itcSqlResult and
 * returns it, turning a QueuingException into a WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Read all data source groups and cache for future use
 *
 */
public class CacheDataSourceGroupsCommand extends BaseCommand {

    /**
     * The task needs this to be non-null, because it calls toString on it; getOverrideLocale
     * returns the same value.
     */
    private Locale _locale;

    /**
     * Constructor
     * 
     * @param si
     */
    public CacheDataSourceGroupsCommand(SessionInfo si, Locale locale) {
        super(si);
        _locale = locale;
    }

    /**
     * Preprocess
     * 
     * @return
     * @see BaseCommand#preprocess()
     */
    protected List<TaskInterface> preprocess() throws WarrantyException {
        ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();
        tasks.add(new CacheDataSourceGroupsTask(getSessionInfo(), _locale));
        return tasks;
    }
    
    /**
     * Post process
     * 
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface)
     */
    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException 
    {
        Object result = null;
        try
        {
            // A fixed key is read, and no cast is made, so the caller receives the value as a
            // plain Object and must cast it to a list itself.
            result = job.getInterTaskResult("itcSqlResult");
        }
        catch (QueuingException e)
        {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return result;
        
    }
    
    /**
     * Locale used across all Tasks.
     *
     * @return Locale or null.
     */
    public Locale getOverrideLocale(){
    	return _locale;
    }

    class CacheDataSourceGroupsTask extends BaseSqlTask {

        private Locale _locale;

        /**
         * Constructor
         * 
         * @param si
         */
        protected CacheDataSourceGroupsTask(SessionInfo si, Locale locale) {
            super(si);
            _locale = locale;
        }

        /**
         * Query and store in non-persistent cache
         */
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            MetadataCache cache = MetadataCache.instance();
            // Returned exactly as the cache gives it, with no check in this method; a locale of
            // en_US is passed as "en_US".
            List<DataSourceGroup> groups = cache.getDataSourceGroups(getSQLUtil(), dbx, _locale.toString());
            return groups;
        }

    }

}
