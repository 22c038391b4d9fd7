/*
 * Builds one metadata user's privileges and decides their EI access level from two task results.
 * preprocess queues a task that fetches the user's privileges and a task that fetches active EI
 * alert subscribers. postprocess runs after the job finishes. It reads the privileges under
 * "itcUserPrivsRetrieval" and a list of subscriber names under "itcSqlResult", then returns the
 * adjusted UserPrivs.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.ei.FetchEIAlertActiveSubscribersTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.EIAccess;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserPrivs;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches security privileges for a given user. 
 */

public class FetchUserPrivilegesCommand extends BaseCommand {

    private String _metadataUserName;

    public FetchUserPrivilegesCommand(SessionInfo si, String metadataUserName) {
        super(si);
        _metadataUserName = metadataUserName;
    }

    @Override
    protected List preprocess() throws WarrantyException {
        // The 1 is only the initial capacity; the list grows to hold both tasks.
        List tasks = new ArrayList(1);
        tasks.add(new TaskMetaGetPrivilegesForUser(null, _metadataUserName));
        tasks.add(new FetchEIAlertActiveSubscribersTask(getSessionInfo()));
        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        UserPrivs userPrivileges = null;
        try {
            userPrivileges = (UserPrivs)job.getInterTaskResult("itcUserPrivsRetrieval");
            List<String> activeSubcribers = (List<String>)job.getInterTaskResult("itcSqlResult");
            // A null subscriber list counts as not subscribed. Membership is an exact,
            // case-sensitive match on the metadata user name.
            boolean isActiveEISubscriber = ((activeSubcribers!=null) && activeSubcribers.contains(_metadataUserName) );
            // Not denied gives FULL. Denied but subscribed gives RESTRICTED, and denied and not
            // subscribed gives DENIED. A missing privileges result throws here and is rethrown as
            // WarrantyException.
            if ( userPrivileges.isDeniedEIAccess() ) {
                if ( isActiveEISubscriber ) {
                    userPrivileges.setEIAccess(EIAccess.RESTRICTED);
                } else {
                    userPrivileges.setEIAccess(EIAccess.DENIED);
                }
            } else {
                userPrivileges.setEIAccess(EIAccess.FULL);
            }
            return userPrivileges;
        } catch (Exception e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
    }

}
