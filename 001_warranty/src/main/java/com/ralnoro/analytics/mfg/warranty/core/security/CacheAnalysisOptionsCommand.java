/*
 * Loads the analysis options for one locale and warranty type into the shared MetadataCache. The
 * command stores the locale and type, and preprocess hands them to a single inner task. That
 * task's doExecute opens an AnalysisOptionMetadataReader on the task's connection and asks the
 * cache to load through it. Nothing is returned to the caller; the effect is the filled cache.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.AnalysisOptionMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Read all analysis options and cache for future use
 *
 */
public class CacheAnalysisOptionsCommand extends BaseCommand {

    /**
     * Kept for getOverrideLocale as well as for the task; it must be non-null by the time the task
     * runs, because doExecute calls toString on it.
     */
    private Locale _locale;
    private WarrantyType _wType;

    /**
     * Constructor
     * 
     * @param si
     */
    public CacheAnalysisOptionsCommand(SessionInfo si, Locale locale, WarrantyType wType) {
        super(si);
        _locale = locale;
        _wType = wType;
    }

    /**
     * Preprocess
     * 
     * @return
     * @see BaseCommand#preprocess()
     */
    protected List<TaskInterface> preprocess() throws WarrantyException {
        ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();
        // The task gets its own references to the locale and type, so reassigning the command's
        // fields later does not change a task already built.
        tasks.add(new CacheAnalysisOptionsCommandTask(getSessionInfo(), _locale, _wType));
        return tasks;
    }

    /**
     * Locale used across all Tasks
     *
     * @return Locale or null.
     */
    public Locale getOverrideLocale() {
       return _locale;
    }

    class CacheAnalysisOptionsCommandTask extends BaseSqlTask {

        private Locale _locale;
        private WarrantyType _wType;

        /**
         * Constructor
         * 
         * @param si
         */
        protected CacheAnalysisOptionsCommandTask(SessionInfo si, Locale locale, WarrantyType wType) {
            super(si);
            _locale = locale;
            _wType = wType;
        }

        /**
         * Query and store in non-persistent cache
         */
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            MetadataCache cache = MetadataCache.instance();
            AnalysisOptionMetadataReader reader = new AnalysisOptionMetadataReader(getSQLUtil(), dbx);
            // The locale is passed in its string form, e.g. Locale.US gives "en_US".
            cache.loadAnalysisOptionsForWarrantyType(reader, _locale.toString(), _wType);
            return null;
        }

    }

}
