/*
 * Reads the analysis types for one locale through the shared MetadataCache and returns them as a
 * list. preprocess queues one task that holds the locale. The task's doExecute asks the cache for
 * the String-keyed map of types for that locale and copies the map's values into a new list.
 * postprocess then returns whatever the job holds under the key itcSqlResult, wrapping a
 * QueuingException from that lookup in a WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Read all analysis types and cache for future use
 *
 */
public class CacheAnalysisTypesCommand extends BaseCommand {

    /**
     * Must be non-null when the task runs, since the task calls toString on it; getOverrideLocale
     * exposes the same value.
     */
    private Locale _locale;

    /**
     * Constructor
     * 
     * @param si
     */
    public CacheAnalysisTypesCommand(SessionInfo si, Locale locale) {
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
        tasks.add(new CacheAnalysisTypesTask(getSessionInfo(), _locale));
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
            // The key is a fixed string, and the value is returned as a plain Object with no cast.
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

    class CacheAnalysisTypesTask extends BaseSqlTask {

        private Locale _locale;

        /**
         * Constructor
         * 
         * @param si
         */
        protected CacheAnalysisTypesTask(SessionInfo si, Locale locale) {
            super(si);
            _locale = locale;
        }

        /**
         * Query and store in non-persistent cache
         */
        @SuppressWarnings("unchecked")
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            MetadataCache cache = MetadataCache.instance();
            // The string form of the locale is what is passed, e.g. Locale.GERMANY becomes
            // "de_DE".
            Map<String, AnalysisType> typesMap = cache.getAnalysisTypesMap(getSQLUtil(), dbx, _locale.toString());
            List<AnalysisType> aTypes = new ArrayList<>();
            // A null map yields an empty list rather than null, so this method returns a list
            // whenever it returns normally.
            if(typesMap != null) {
            	Collection<AnalysisType> collection = typesMap.values();
            	// Values are copied into a new ArrayList in the map's iteration order, so adding
            	// to or removing from the returned list leaves the map's own entries untouched.
            	for(Iterator<AnalysisType> iterator = collection.iterator(); iterator.hasNext(); ) {
            		aTypes.add(iterator.next());
            	}
            }
            return aTypes;
        }

    }

}
