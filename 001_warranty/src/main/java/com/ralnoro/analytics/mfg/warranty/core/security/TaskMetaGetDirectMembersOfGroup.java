/*
 * Looks up the direct members of one identity group in the calling user's foundation repository
 * and publishes the returned list as this task's result under "itcListedIdentities". The output is
 * a single list, which is one of the two shapes TaskDeriveObjectReadPrivsForAllIdentities accepts
 * when it reads that result.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.services.information.RepositoryInterface;

import java.util.List;

public class TaskMetaGetDirectMembersOfGroup extends BaseInfoServiceTask
{
	private IdentityInfo _group;
	
	public TaskMetaGetDirectMembersOfGroup(JobInterface owningJob, IdentityInfo group)
	{
		super(owningJob);
		_group = group;
	}
	
	public String getResultName()
	{
		return "itcListedIdentities";
	}
	
    public void doExecute() throws QueuingException
    {
		try
		{
			ExecContext userCredential = _userServerResources.getUserCredential();
			
			// Retrieve the direct members of the group from the user's foundation repository
			RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
			// The group is looked up by name alone, so the name is the only part of the passed
			// identity that this task uses.
			List groupMembers = MetadataUtils.getMemberIdentitiesFromGroup(_group.getName(), reposIfc, false);
			
			insertInterTaskResult(groupMembers);

		}
		catch (Exception ex)
		{
			// Any failure is wrapped in a QueuingException with the original as its cause,
			// including the NullPointerException raised when the group is null.
			throw new QueuingException("Failed to retrieve a list of Warranty identities (people and groups)", ex);
		}
    }
    
}
