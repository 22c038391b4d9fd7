package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * Get the list of users that are accessible for this warranty instance. It
 * excludes those that are not Person metadata identities. It does NOT get group or role 
 * metadata identities.
 *
 */
public class FetchAllWarrantyUsersCommand extends BaseCommand {

    /**
     * Constructor
     * 
     * @param si
     */
    public FetchAllWarrantyUsersCommand(SessionInfo si) {
        super(si);
    }

    /**
     * Preprocess
     * 
     * @return
     * @see BaseCommand#preprocess()
     */
    protected List preprocess() throws WarrantyException {
        // This uses the same retrieval task as the group listing, followed by an extraction task
        // for persons, in that order.
        ArrayList tasks = new ArrayList(2);
        tasks.add(new TaskMetaRetrieveAllUserGroupRolePojos(null));
        tasks.add(new TaskExtractAllWarrantyPersonIdentities(null));
        return tasks;
    }

    /**
     * Returns the list of all available person identities.
     * 
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface)
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        // do any conversion between obj models here.
        List identInfoObjects = new ArrayList();
        try {
          // The key matches the one the group listing reads. A null or non-list result fails
          // inside the try and becomes WarrantyException.
          List userIdentities = (List) job.getInterTaskResult("itcListedIdentities");
          for(int identityIdx = 0; identityIdx < userIdentities.size(); ++identityIdx) {
            //convert back to api. accessible users
            LinkedIdentityInfo personInfo = (LinkedIdentityInfo) userIdentities.get(identityIdx);
            // The fourth and fifth arguments are both false here. The group listing passes true as
            // the fourth.
            IdentityInfo identInfo = new IdentityInfo(personInfo.getMetadataId(), personInfo.getName(), personInfo.getDisplayName(), false, false);
            identInfoObjects.add(identInfo);
          }
        } catch (Exception e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return identInfoObjects;

    }

}
