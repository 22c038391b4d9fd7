/*
 * Runs one metadata task that lists a group's direct members. It then turns each
 * LinkedIdentityInfo found under the itcListedIdentities inter-task result into a client
 * IdentityInfo built from its metadata ID, name and display name.
 */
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
 * This command fetches a group's direct members.
 */
public class 
	FetchDirectMembersOfGroupCommand
	extends BaseCommand 
{
	// instance members
	private IdentityInfo _group;
	
	public FetchDirectMembersOfGroupCommand(SessionInfo	si,
											IdentityInfo group) 
	{
		super(si);
		_group = group;
	}
	
    protected List preprocess() 
    		throws WarrantyException 
    {
        ArrayList tasks = new ArrayList(2);
         			 
		// The group is passed as given, with no null check, and the task gets a null owning job.
		tasks.add(new TaskMetaGetDirectMembersOfGroup(null, _group));
		
		return tasks;
    }
    
    /**
     * Both boolean flags are false for every member. Any failure is rethrown as WarrantyException,
     * including a null result making size() throw or an element that is not a LinkedIdentityInfo.
     */
    protected Object postprocess(JobInterface job) 
    		throws WarrantyException 
   {
    	List identInfoObjects = new ArrayList();
    	
    	try {
    		List userIdentities = (List)job.getInterTaskResult("itcListedIdentities");
    		for (int identityIdx = 0; identityIdx < userIdentities.size(); identityIdx++) {
    			LinkedIdentityInfo personInfo = (LinkedIdentityInfo)userIdentities.get(identityIdx);
    			IdentityInfo identInfo = new IdentityInfo(
    					personInfo.getMetadataId(),
    					personInfo.getName(),
    					personInfo.getDisplayName(),
    					false,
    					false);
    			identInfoObjects.add(identInfo);
    		}
    	} catch (Exception e) {
    		throw new WarrantyException("Failed to retrieve results in postprocess", e);
    	}
    	return identInfoObjects;
    }

}
