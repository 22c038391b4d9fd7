package com.ralnoro.analytics.mfg.queue.task;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;

/**
 * A task whose work is plain Java code in {@link #execute()}.
 */
public abstract class TaskJava extends Task {

	protected TaskJava(JobInterface owningJob) {
		super(owningJob);
	}
}
