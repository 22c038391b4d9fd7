package com.ralnoro.analytics.mfg.queue.jobmgmt;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;

/**
 * Told when a job and each of its tasks start and finish.
 */
public interface JobLifecycleListenerInterface {

	void notifyJobStarted(JobInterface job);

	void notifyJobFinished(JobInterface job);

	void notifyTaskStarted(TaskInterface task);

	void notifyTaskFinished(TaskInterface task);
}
