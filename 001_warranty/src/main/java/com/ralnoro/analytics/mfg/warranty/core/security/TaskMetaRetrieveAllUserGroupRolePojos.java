/*
 * Loads the whole graph of persons, groups and roles from the user's foundation repository and
 * publishes its root node under "itcRawUserGroupRoleGraph". The identity-listing tasks in this
 * package read that result first and throw IllegalStateException when it is missing, so this task
 * has to run before them in the same job.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.services.information.RepositoryInterface;

public class TaskMetaRetrieveAllUserGroupRolePojos extends BaseInfoServiceTask
{
	public TaskMetaRetrieveAllUserGroupRolePojos(JobInterface owningJob)
	{
		super(owningJob);
	}
	
	public String getResultName()
	{
		return "itcRawUserGroupRoleGraph";
	}
	
    public void doExecute() throws QueuingException
    {
		try
		{
			ExecContext userCredential = _userServerResources.getUserCredential();
			RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
			
			// Retrieve the entire identity graph from the current foundation repository
			LinkedIdentityInfo rootIdentity = MetadataUtils.getRawGroupRolePersonListing(reposIfc);
			
			insertInterTaskResult (rootIdentity); // Makes content available to 'downstream' tasks

		}
		catch (Exception ex)
		{
			// Failures in repository access or graph loading are rethrown as QueuingException, and
			// no result is published in that case because the insert comes last.
			throw new QueuingException("Failed to retrieve a list of Warranty identities (people and groups)", ex);
		}
    }
    
}
