/*
 * Fills the shared MetadataCache with three kinds of locale-dependent metadata in one command.
 * preprocess queues three tasks that each hold the same locale. The first loads analysis variables
 * under a key that joins the locale with the current user's unique name. The second loads data
 * selection attributes, and the third loads data selection attribute groups. Each task returns
 * null, so the command's only result is the filled cache, and each task reports true from
 * assignInfoMapForSecurity.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.AnalysisOptionMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Read all domain objects and cache for future use
 * 
 */
public class CacheDomainObjectsCommand extends BaseCommand {

    /**
     * Shared by all three tasks and returned by getOverrideLocale; it must be non-null when the
     * tasks run, because each of them calls toString on it.
     */
    private Locale _locale;

    /**
     * Constructor
     * 
     * @param si
     */
    public CacheDomainObjectsCommand(SessionInfo si, Locale locale) {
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
        tasks.add(new CacheAnalysisVariableNameVsLabelMappingTask(getSessionInfo(), _locale));
        tasks.add(new CacheDataSelectionAttributesTask(getSessionInfo(), _locale));
        // Apart from the cache itself, the three tasks hold no shared state, and none of them
        // reads another's result.
        tasks.add(new CacheDataSelectionGroupsTask(getSessionInfo(), _locale));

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

    class CacheAnalysisVariableNameVsLabelMappingTask extends BaseSqlTask {

        private Locale _locale;

        /**
         * Constructor
         * 
         * @param si
         */
        protected CacheAnalysisVariableNameVsLabelMappingTask(SessionInfo si, Locale locale) {
            super(si);
            _locale = locale;
        }

        /**
         * just return true if you populate map with ItemPojos.
         */
        public boolean assignInfoMapForSecurity() {
            return true;
        }

        /**
         * Query and store in non-persistent cache
         */
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            AnalysisOptionMetadataReader mReader = new AnalysisOptionMetadataReader(getSQLUtil(), dbx);

            // The user name is read through the SQL utility's session rather than from the
            // command.
            String _userUniqueName = this.getSQLUtil().getSessionInfo().getUserUniqueName();
            // The two parts are joined with no separator, e.g. locale en_US and user u1 give
            // "en_USu1". This key differs per user as well as per locale, unlike the other two
            // tasks, which pass the locale alone.
            String localeStr = _locale.toString() + _userUniqueName;
            // A fresh empty HashMap is passed on each call, and the return value is discarded; the
            // call is made only for its effect on the cache.
            MetadataCache.instance().getAnalysisVariables(mReader, localeStr, new HashMap<>());
            return null;
        }

    }

    class CacheDataSelectionAttributesTask extends BaseSqlTask {

        private Locale _locale;

        /**
         * Constructor
         * 
         * @param si
         */
        protected CacheDataSelectionAttributesTask(SessionInfo si, Locale locale) {
            super(si);
            _locale = locale;
        }

        /**
         * just return true if you populate map with ItemPojos.
         */
        public boolean assignInfoMapForSecurity() {
            return true;
        }

        /**
         * Query and store in non-persistent cache
         */
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            MetadataCache cache = MetadataCache.instance();
            // Only the locale string is passed, with no user name, so nothing here separates
            // different users who share a locale.
            cache.loadDataSelectionAttributes(_locale.toString(), getSQLUtil(), dbx);
            return null;
        }

    }

    class CacheDataSelectionGroupsTask extends BaseSqlTask {

        private Locale _locale;

        /**
         * Constructor
         * 
         * @param si
         */
        protected CacheDataSelectionGroupsTask(SessionInfo si, Locale locale) {
            super(si);
            _locale = locale;
        }

        /**
         * just return true if you populate map with ItemPojos.
         */
        public boolean assignInfoMapForSecurity() {
            return true;
        }

        /**
         * Query and store in non-persistent cache
         */
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            MetadataCache cache = MetadataCache.instance();
            // The arguments come in the same order as in the attributes task: the locale string
            // first, then the SQL utility and the connection.
            cache.loadDataSelectionAttributeGroups(_locale.toString(), getSQLUtil(), dbx);
            return null;
        }

    }

}
