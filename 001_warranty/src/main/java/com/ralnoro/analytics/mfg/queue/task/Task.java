package com.ralnoro.analytics.mfg.queue.task;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Base of all tasks: the owning job, the run condition, the recorded error and access to the
 * job's inter-task results.
 */
public abstract class Task implements TaskInterface {

	/** Logger of the concrete task class. */
	protected Logger _logger = Logger.getLogger(getClass().getName());

	private JobInterface _owningJob;
	private String _runConditionName;
	private volatile Throwable _executionError;

	/**
	 * @param owningJob the job the task belongs to; null when it is given later by
	 *            {@link JobInterface#addTask(TaskInterface)}
	 */
	protected Task(JobInterface owningJob) {
		_owningJob = owningJob;
	}

	public JobInterface getOwningJob() {
		return _owningJob;
	}

	public void setOwningJob(JobInterface job) {
		_owningJob = job;
	}

	/**
	 * The default result name is the task's class name without its package.
	 */
	public String getResultName() {
		return getTaskName();
	}

	public String getTaskName() {
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public void setTaskRunConditionName(String interTaskResultName) {
		_runConditionName = interTaskResultName;
	}

	public String getTaskRunConditionName() {
		return _runConditionName;
	}

	public Throwable getExecutionError() {
		return _executionError;
	}

	public void setExecutionError(Throwable t) {
		_executionError = t;
	}

	/**
	 * Nothing to define by default.
	 */
	public void defineJustInTimeInterTaskResults() throws QueuingException {
	}

	/**
	 * Nothing to remove by default.
	 */
	public void removeJustAfterTimeInterTaskResults() {
	}

	public boolean getIsCleanupTask() {
		return false;
	}

	public boolean getCreatesTemporaryWorkArtifactsForDownstreamUseTask() {
		return false;
	}

	/**
	 * @return the locale of the user the owning job runs for
	 */
	protected Locale getUserLocale() {
		return _owningJob == null ? Locale.getDefault() : _owningJob.getUserLocale();
	}

	/**
	 * Stores the result under {@link #getResultName()}.
	 */
	protected void insertInterTaskResult(Object result) {
		insertInterTaskResult(getResultName(), result);
	}

	/**
	 * Stores a named result for the tasks that follow and for the caller of the job.
	 */
	protected void insertInterTaskResult(String name, Object result) {
		requireOwningJob().insertInterTaskResult(name, result);
	}

	/**
	 * @return the named result of an earlier task, or null
	 */
	public Object getInterTaskResult(String name) throws QueuingException {
		return requireOwningJob().getInterTaskResult(name);
	}

	protected void removeInterTaskResult(String name) throws QueuingException {
		requireOwningJob().removeInterTaskResult(name);
	}

	private JobInterface requireOwningJob() {
		if (_owningJob == null) {
			throw new IllegalStateException("Task " + getTaskName() + " does not belong to a job");
		}
		return _owningJob;
	}

	public String toString() {
		return getTaskName();
	}
}
