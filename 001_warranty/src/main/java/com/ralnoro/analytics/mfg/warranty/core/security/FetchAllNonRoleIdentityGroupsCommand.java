/*
 * Builds a list of IdentityInfo objects for identity groups that are not roles. preprocess queues
 * two tasks, both built with a null argument. postprocess then reads the list stored under
 * itcListedIdentities and converts each entry into an IdentityInfo.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * Get the list of groups that are accessible for this warranty instance. It
 * does NOT get roles.
 *
 */
public class FetchAllNonRoleIdentityGroupsCommand extends BaseCommand {

    /**
     * Constructor
     * 
     * @param si
     */
    public FetchAllNonRoleIdentityGroupsCommand(SessionInfo si) {
        super(si);
    }

    /**
     * Preprocess
     * 
     * @return
     * @see BaseCommand#preprocess()
     */
    protected List<TaskInterface> preprocess() throws WarrantyException {
        ArrayList<TaskInterface> tasks = new ArrayList(2);
        ((ArrayList) tasks).add(new TaskMetaRetrieveAllUserGroupRolePojos(null));
        // The extraction task is listed second, after the retrieval task, and each takes null in
        // place of a session.
        tasks.add(new TaskExtractAllNonRoleIdentityGroups(null));
        return tasks;
    }

    /**
     * Returns the list of all available identities that are not roles.
     * 
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface)
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        List<IdentityInfo> identInfoObjects = new ArrayList();
        try {
          // This unchecked cast is not verified here; each element is cast again to
          // LinkedIdentityInfo below. A null list or an element of another type throws inside the
          // try, so either one surfaces as a WarrantyException.
          List<IdentityInfo> userIdentities = (List<IdentityInfo>) job.getInterTaskResult("itcListedIdentities");
          for(int identityIdx = 0; identityIdx < userIdentities.size(); ++identityIdx) {
            //convert back to api. accessible users
            LinkedIdentityInfo groupInfo = (LinkedIdentityInfo) userIdentities.get(identityIdx);
            // Copies the metadata ID, name and display name. The fourth argument is true here,
            // where the person-list command passes false, and the fifth is false in both.
            IdentityInfo identInfo = new IdentityInfo(groupInfo.getMetadataId(), groupInfo.getName(), groupInfo.getDisplayName(), true, false);
            identInfoObjects.add(identInfo);
          }
          
        } catch (Exception e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return identInfoObjects;

    }

}
