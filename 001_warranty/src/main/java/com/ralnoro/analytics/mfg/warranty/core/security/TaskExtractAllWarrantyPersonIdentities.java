package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.util.LinkedIdentityInfoComparator;

import java.util.Collections;
import java.util.List;

/**
 * Publishes the person identities registered to Warranty roles as "itcListedIdentities", sorted by
 * the job locale. It fails when "itcRawUserGroupRoleGraph" has not been published.
 */
public class TaskExtractAllWarrantyPersonIdentities extends TaskJava
{
	public TaskExtractAllWarrantyPersonIdentities(JobInterface owningJob)
	{
		super(owningJob);
	}
	
	public String getResultName()
	{
		return "itcListedIdentities";
	}
	
    public void execute() throws QueuingException
    {
		try
		{
			// Retrieve the group membership relationships (without role associations)
			// for this repository
			LinkedIdentityInfo rootIdentity = (LinkedIdentityInfo) getInterTaskResult("itcRawUserGroupRoleGraph");
			if (rootIdentity == null)
			{
				// Fail if the prior Identity Group processing task has not run
				throw new IllegalStateException("Failed to find raw user/group/role POJOs");
			}
			
			// Collect the person identities registered to Warranty roles
			List foundIdentities = SecurityUtil.getPersonIdentitiesRegisteredToWarrantyRoles(rootIdentity);
			
			// Sort using the locale from the Job
			Collections.sort(foundIdentities, new LinkedIdentityInfoComparator(getOwningJob().getJobLocale(), false));
			insertInterTaskResult(foundIdentities);

		}
		catch (Exception ex)
		{
			throw new QueuingException("Failed to retrieve a list of Warranty identities (people and groups)", ex);
		}
    }
    
}
