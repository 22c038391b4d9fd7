package com.ralnoro.analytics.mfg.queue.task;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;

/**
 * Base of the tasks the queue itself provides (JDBC, compute server, stored process, catalog
 * and information service tasks).
 */
public abstract class BaseTask extends Task {

	protected BaseTask(JobInterface owningJob) {
		super(owningJob);
	}
}
