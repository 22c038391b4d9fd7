/*
 * Gathers person identities and non-role groups from metadata through three tasks whose output is
 * read from the itcListedIdentities inter-task result. Each identity is then converted to a client
 * IdentityInfo, skipping any whose name matches the logged-in user's unique name, ignoring case.
 * The result may arrive as a NamedTaskResultList holding one list per producer or as one plain
 * list, and postprocess flattens both shapes before filtering.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * This command fetches all user and non-role group identities for a new object,
 * except the currently logged-in user.
 */
public class 
	FetchIdentitiesForNewObjectCommand
	extends BaseCommand 
{
	public FetchIdentitiesForNewObjectCommand(SessionInfo	si) 
	{
		super(si);
	}
	
    protected List preprocess() 
    		throws WarrantyException 
    {
        ArrayList tasks = new ArrayList(2);
         			 
        // The same null job reference is handed to all three tasks.
        JobInterface job = null;
 		tasks.add(new TaskMetaRetrieveAllUserGroupRolePojos(job));		
        tasks.add(new TaskExtractAllWarrantyPersonIdentities(job));		
        tasks.add(new TaskExtractAllNonRoleIdentityGroups(job));		

		return tasks;
    }

    protected Object postprocess(JobInterface job) 
   	throws WarrantyException 
   	{
    	List identInfoObjects = new ArrayList();
    	
    	try 
    	{
    		String loggedInUserName = getSessionInfo().getUserUniqueName();
    		Object results = job.getInterTaskResult("itcListedIdentities");
    		// The result is removed from the job as soon as it is read, before it is processed.
    		job.removeInterTaskResult("itcListedIdentities");
    		List finalIdentities = new ArrayList();
    		// With two named results of 3 and 2 identities, finalIdentities holds 5 in that order.
    		// Duplicates across the lists are kept.
    		if (results instanceof NamedTaskResultList)
    		{
    			NamedTaskResultList resList = (NamedTaskResultList)results;
    			List listOfLists = resList.getValues(); 
        		for (int i = 0; i < listOfLists.size(); i ++)
        		{
        			List identities = (List)listOfLists.get(i);
        			finalIdentities.addAll(identities);
        		}
    		}
    		else
    		{
    			List identities = (List)results;
    			finalIdentities.addAll(identities);
    		}

    		// Order is preserved, and any name matching the logged-in user, in any letter case, is
    		// dropped. Any cast or null failure becomes a WarrantyException.
    		for (int identityIdx = 0; identityIdx < finalIdentities.size(); identityIdx++) 
    		{
    			LinkedIdentityInfo linkedIdentInfo = 
    				(LinkedIdentityInfo)finalIdentities.get(identityIdx);
    			// if the entity has the same name as the currently-logged in user, skip it 
    			if (linkedIdentInfo.getName().equalsIgnoreCase(loggedInUserName))
    			{
    				continue;
    			}
    			IdentityInfo clientIdentInfo = new IdentityInfo(linkedIdentInfo);
    			identInfoObjects.add(clientIdentInfo);
     		}
    	} 
    	catch (Exception e) 
    	{
    		throw new WarrantyException("Failed to retrieve results in postprocess", e);
    	}
    	return identInfoObjects;
    }

}
