/*
 * Obtains a UserPrivs object through the inherited getUserPrivs and publishes it as the task
 * result named "itcUserPrivsRetrieval", so later tasks in the same job can read it by that name.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserPrivs;

public class TaskMetaGetPrivilegesForUser extends BaseInfoServiceTask
{
	public TaskMetaGetPrivilegesForUser(JobInterface owningJob, String personName)
	{
		super(owningJob);
	}
	
	public String getResultName()
	{
		return "itcUserPrivsRetrieval";
	}
	
    public void doExecute() throws QueuingException
    {
		try
		{
			UserPrivs userPrivs = getUserPrivs();
			
			insertInterTaskResult(userPrivs);

		}
		catch (Exception ex)
		{
			// Any exception from the lookup surfaces as a QueuingException with the original as
			// its cause.
			throw new QueuingException("Failed to retrieve a list of Warranty identities (people and groups)", ex);
		}
    }
    
}
