package com.ralnoro.analytics.mfg.queue.task;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

/**
 * One step of a job. The queue runs the tasks of a job in order on a worker thread; a task
 * hands its results to the tasks after it through the job's inter-task results.
 */
public interface TaskInterface {

	/**
	 * Does the work of the task. A failure is either thrown or recorded with
	 * {@link #setExecutionError(Throwable)}; either way the job stops after this task.
	 */
	void execute() throws QueuingException;

	/** @return the job the task belongs to; set when the task is added to a job */
	JobInterface getOwningJob();

	void setOwningJob(JobInterface job);

	/** @return the name under which the task's result is stored in the inter-task results */
	String getResultName();

	/** @return a name that identifies the task in logs */
	String getTaskName();

	/**
	 * The task runs only when the inter-task result of this name is Boolean.TRUE (or another
	 * non-null value that is not Boolean.FALSE). Null (the default) runs the task always.
	 */
	void setTaskRunConditionName(String interTaskResultName);

	String getTaskRunConditionName();

	/** @return the error recorded while the task ran, or null */
	Throwable getExecutionError();

	void setExecutionError(Throwable t);

	/**
	 * Called just before {@link #execute()}: a task stores here the inter-task results it
	 * needs only while it runs (for example the parameters of a stored process).
	 */
	void defineJustInTimeInterTaskResults() throws QueuingException;

	/**
	 * Called just after {@link #execute()} to remove what
	 * {@link #defineJustInTimeInterTaskResults()} stored.
	 */
	void removeJustAfterTimeInterTaskResults();

	/** @return true for a task that runs even when an earlier task of the job failed */
	boolean getIsCleanupTask();

	/** @return true for a task that leaves work tables behind for the tasks after it */
	boolean getCreatesTemporaryWorkArtifactsForDownstreamUseTask();
}
