package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.FilterSubsetHandler;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.UserDiskUsage;

import java.sql.Connection;
import java.util.List;

/**
 * Reads disk usage and tells the job whether the filter subset summary tasks should run.
 */
public class FetchUserDiskUsageTask extends BaseSqlTask {
    private UserIdentity _user;
    /**
     * @param si
     * @param user
     */
    public FetchUserDiskUsageTask(SessionInfo si, UserIdentity user) {
        super(si);
        _user = user;
    }

    public String getResultName() {
        // FetchUserDiskUsageCommand.postprocess reads the list under this key.
        return "itcFetchUserDiskUsageTaskResult";
    }
    
    /**
     * @param dbx Connection to the database
     * @throws WarrantyException
     */
    protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
        FilterSubsetHandler handler = new FilterSubsetHandler(getSQLUtil(), dbx);
        // Admin sessions pass null instead of _user. The loop below still looks only for _user's
        // own entry.
        List userDiskUsage = handler.readUserDiskUsage(getSessionInfo().getUserPrivs().isSWAAdmin() ? null : _user); 
        /*
         * The Boolean value of <em>true</em> should be inserted as an inter-task
         * result under the name "itcCreateFilterSubsetSummaryTable" if the
         * <em>_user</em> has any Filter Subsets and we need to execute the
         * summary table tasks, <em>CreateFilterSubsetUsageSummaryTableStPTask</em>
         * and <em>FetchFilterSubsetUsageSummaryTableTask</em>.
         */
        Boolean createAndReturnFilterSubsetUsageSummaryTable = Boolean.FALSE;
        // _user must not be null here. FetchUserDiskUsageCommand substitutes the session user for
        // null.
        int len = userDiskUsage.size();
        for ( int i = 0; i < len; i++ ) {
            UserDiskUsage diskUsage = (UserDiskUsage)userDiskUsage.get(i);
            if ( _user.equals(diskUsage.getOwner()) ) {
                createAndReturnFilterSubsetUsageSummaryTable = Boolean.TRUE;
                break;
            }
        }
        // FALSE is inserted when no entry matches, so the condition is always set and the summary
        // tasks are skipped.
        insertInterTaskResult("itcCreateFilterSubsetSummaryTable",createAndReturnFilterSubsetUsageSummaryTable);
        return userDiskUsage;
    }

}
