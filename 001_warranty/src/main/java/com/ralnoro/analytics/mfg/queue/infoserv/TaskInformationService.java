package com.ralnoro.analytics.mfg.queue.infoserv;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.BaseTask;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

/**
 * A task that works on the metadata server through the information service, as the user of
 * its job. Subclasses do their work in {@link #doExecute()}, with {@link #_userServerResources}
 * set.
 */
public abstract class TaskInformationService extends BaseTask {

	/** The credentials and user context of the job; set while the task runs. */
	protected UserServerResources _userServerResources;

	protected TaskInformationService(JobInterface owningJob) {
		super(owningJob);
	}

	public void execute() throws QueuingException {
		_userServerResources = new UserServerResources(getOwningJob().getExecContext());
		doExecute();
	}

	/**
	 * Does the work of the task.
	 */
	public abstract void doExecute() throws QueuingException;
}
