package com.ralnoro.analytics.mfg.queue.jdbc;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.task.BaseTask;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.sql.Connection;

/**
 * A task that works on the data server over JDBC. The connection belongs to the owning job:
 * every JDBC task of a job with the same server suffix shares it, and the job closes it when it
 * ends.
 */
public abstract class TaskJdbc extends BaseTask {

	private final int _serverSuffix;

	/**
	 * @param owningJob the job, or null when the task is added to a job later
	 * @param serverSuffix which configured data server the task works on
	 */
	protected TaskJdbc(JobInterface owningJob, int serverSuffix) {
		super(owningJob);
		_serverSuffix = serverSuffix;
	}

	/**
	 * @return true when the user's information map (data perimeter) security is to be applied
	 *         to this task's SQL; false by default
	 */
	public boolean assignInfoMapForSecurity() {
		return false;
	}

	/**
	 * @return the owning job's connection to the task's data server
	 */
	protected Connection getJdbcConnection() throws QueuingException {
		JobInterface job = getOwningJob();
		if (job == null) {
			throw new QueuingException("JDBC task " + getTaskName() + " does not belong to a job");
		}
		return job.getJdbcConnection(_serverSuffix);
	}

	/**
	 * @return how many times a failing statement is tried (configured, 1 without a queue manager)
	 */
	protected int getSpinlockMaxTries() {
		try {
			return AppCon.getQueueConfig().getJDBCSpinlockMaxTries();
		} catch (IllegalStateException e) {
			return 1;
		}
	}

	/**
	 * Waits the configured time between two tries of a statement.
	 */
	protected void sleepBetweenTries() {
		try {
			Thread.sleep(AppCon.getQueueConfig().getJDBCSpinlockSleepMilliseconds());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
