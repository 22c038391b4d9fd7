/*
 * Refreshes the cached list of variables the session user may view. The command queues a single
 * SQL task. That task reads the accessible variable IDs and stores them in
 * SystemValueInMemoryCache, keyed by the user's unique name. No postprocess is defined and the
 * task returns null, so the cache entry is the only effect.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Refresh all security settings related to a specific user
 *
 */
public class RefreshUserSecuritySettingCommand extends BaseCommand {

    public RefreshUserSecuritySettingCommand(SessionInfo si) {
        super(si);
    }

    @Override
    protected List preprocess() throws WarrantyException {
        List tasks = new ArrayList(1);
        tasks.add(new RefreshUserSecuritySettingTasks(getSessionInfo()));
        return tasks;
    }

    class RefreshUserSecuritySettingTasks extends BaseSqlTask {

        protected RefreshUserSecuritySettingTasks(SessionInfo si) {
            super(si);
        }

        /**
         * Returns true unconditionally. What that enables is decided by BaseSqlTask.
         */
        public boolean assignInfoMapForSecurity() {
            return true;
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            // Refresh user security setting - variables the user can view...
            DataFilterReader reader = new DataFilterReader(getSQLUtil(), dbx);
            // No user is passed in, so which IDs come back is decided by the reader and its
            // connection. They are then stored under the session's unique user name.
            List<String> accessibleVarIds = reader.getMyAccessibleVariableIds();
            String uniqueUserId = getSessionInfo().getUserUniqueName();
            SystemValueInMemoryCache.instance().insertAccessibleVariablesFor(uniqueUserId, accessibleVarIds);
            // The cache insert above is the task's only output.
            return null;
        }
    }


}
