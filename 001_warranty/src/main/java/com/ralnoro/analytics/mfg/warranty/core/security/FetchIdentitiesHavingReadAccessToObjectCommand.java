/*
 * Lists identities with read access to one object, excluding the logged-in user. It queues the
 * same user and non-role group extraction tasks used for a new object and adds a task that derives
 * read privileges for all identities on the given object type and object ID. postprocess reads
 * itcListedIdentities as a single list, casts each element to LinkedIdentityInfo, and converts the
 * ones it keeps to client IdentityInfo.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * This command fetches all identities that are associated with the provided object and
 * have read access to it, except the currently logged-in user.
 */
public class 
	FetchIdentitiesHavingReadAccessToObjectCommand
	extends BaseCommand 
{
	// instance members
	private String _smartObjectType;
	/**
	 * Must be non-null when preprocess runs, because its internal representation is passed to the
	 * privilege task.
	 */
	private ID _objectExternalId;
	
	public FetchIdentitiesHavingReadAccessToObjectCommand(SessionInfo	si, 
													   ID objectExternalId, 
													   String smartObjectType) 
	{
		super(si);
		_objectExternalId = objectExternalId;
		_smartObjectType = smartObjectType;
	}
	
    protected List<TaskInterface> preprocess() 
    		throws WarrantyException 
    {
        ArrayList tasks = new ArrayList(2);
         			 
        JobInterface job = null;
 		tasks.add(new TaskMetaRetrieveAllUserGroupRolePojos(job));		
        tasks.add(new TaskExtractAllWarrantyPersonIdentities(job));		
        tasks.add(new TaskExtractAllNonRoleIdentityGroups(job));		
		// The privilege task gets the object type, a null third argument and the ID's internal
		// representation, and is queued after the three extraction tasks.
		tasks.add(new TaskDeriveObjectReadPrivsForAllIdentities(
				job,
				_smartObjectType,
				null,
				_objectExternalId.getInternalRep()));

		return tasks;
    }

    /**
     * This method expects a plain list and leaves the result on the job. A result of another shape
     * fails its cast and is rethrown as WarrantyException.
     */
    protected Object postprocess(JobInterface job) 
    		throws WarrantyException 
    {
    	List<IdentityInfo> identInfoObjects = new ArrayList<IdentityInfo>();
    	
    	try {
    		String loggedInUserName = getSessionInfo().getUserUniqueName();
    		List<IdentityInfo> userIdentities = (List<IdentityInfo>)job.getInterTaskResult("itcListedIdentities");
    		for (int identityIdx = 0; identityIdx < userIdentities.size(); identityIdx++) {
    			LinkedIdentityInfo linkedIdentInfo = (LinkedIdentityInfo)userIdentities.get(identityIdx);
    			// if the entity has the same name as the currently-logged in user, skip it 
    			if (linkedIdentInfo.getName().equalsIgnoreCase(loggedInUserName))
    			{
    				continue;
    			}

        		// Built from the linked identity itself, so only identities other than the
        		// logged-in user reach the client.
        		IdentityInfo clientIdentInfo = new IdentityInfo(linkedIdentInfo);
        		identInfoObjects.add(clientIdentInfo);
     		}
    	} catch (Exception e) {
    		throw new WarrantyException("Failed to retrieve results in postprocess", e);
    	}
    	return identInfoObjects;
    }

}
