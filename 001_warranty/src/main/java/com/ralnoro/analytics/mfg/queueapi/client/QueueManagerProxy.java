package com.ralnoro.analytics.mfg.queueapi.client;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;

import java.io.Serializable;
import java.util.List;

/**
 * Client-side access to the queue manager of this server.
 */
public class QueueManagerProxy implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * @return one {@link ExecutionQueueInfo} for each execution queue of the queue manager
	 */
	public List getExecutionQueueInformation() throws QueuingException {
		return AppCon.getQueueManager().getExecutionQueueInformation();
	}

	/**
	 * @return how many failed jobs (not of synchronization cycles) have a log name starting with the prefix
	 */
	public int getCountOfNameMatchFailedJobs(String logNamePrefix) throws QueuingException {
		return AppCon.getQueueManager().getCountOfNameMatchFailedJobs(logNamePrefix);
	}

	/**
	 * @return how many jobs of job control table synchronization cycles failed
	 */
	public int getCountOfJobSynchFailedJobs() throws QueuingException {
		return AppCon.getQueueManager().getCountOfJobSynchFailedJobs();
	}

	/**
	 * @return how many other jobs failed
	 */
	public int getCountOfNonNameMatchOrJobSynchFailedJobs(String logNamePrefix) throws QueuingException {
		return AppCon.getQueueManager().getCountOfNonNameMatchOrJobSynchFailedJobs(logNamePrefix);
	}

	/**
	 * @return the messages of the failed attempts to reach a server
	 */
	public List getServerConnectionErrors() throws QueuingException {
		return AppCon.getQueueManager().getServerConnectionErrors();
	}

	/**
	 * @return the size in bytes of the job logs
	 */
	public long getLogFileSize() throws QueuingException {
		return AppCon.getQueueManager().getLogFileSize();
	}
}
