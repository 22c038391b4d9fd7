package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.core.util.LinkedIdentityInfoComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes the non-role groups reached from the identity graph as "itcListedIdentities", sorted
 * by the job locale. It needs "itcRawUserGroupRoleGraph" from an earlier task.
 */
public class TaskExtractAllNonRoleIdentityGroups extends TaskJava
{
	public TaskExtractAllNonRoleIdentityGroups(JobInterface owningJob)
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
			
			List foundIdentityGroups = new ArrayList();
			// Starts empty on every run, so no group is skipped because of an earlier execution.
			Map alreadyTraversedGroups  = new HashMap(); // Tracks groups already visited
			
			// Iterate through the in-memory tree of identity records in order to populate an ArrayList with the applicable non-role groups
			MetadataUtils.getNonRoleGroupMemberIdentities(foundIdentityGroups, alreadyTraversedGroups, rootIdentity);
			// Sort using the locale from the Job
			Collections.sort(foundIdentityGroups, new LinkedIdentityInfoComparator(getOwningJob().getJobLocale(), false));
			insertInterTaskResult(foundIdentityGroups);

		}
		catch (Exception ex)
		{
			throw new QueuingException("Failed to retrieve a list of identity groups (no roles)", ex);
		}
    }
    
}
