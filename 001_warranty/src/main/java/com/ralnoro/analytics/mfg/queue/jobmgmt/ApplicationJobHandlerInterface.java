package com.ralnoro.analytics.mfg.queue.jobmgmt;

import com.ralnoro.analytics.mfg.queue.jct.JobGeneratorInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.JCTActivationRequest;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.util.List;
import java.util.Map;

/**
 * An application that runs its jobs on the queue. The queue manager hands each job whose name
 * starts with the handler's name (e.g. "warrantyAnalysis.AnalyticRunJob") to the handler to be
 * filled with tasks, and tells the handler when its jobs start and finish.
 */
public interface ApplicationJobHandlerInterface {

	/** @return the unique application name, the first part of the names of its jobs */
	String getName();

	/**
	 * Fills the job with its tasks, from the job's name and attributes.
	 */
	void manageJobContent(JobInterface job, Map<String, Object> jobAttrs) throws QueuingException;

	void notifyJobStarted(JobInterface job) throws QueuingException;

	void notifyJobFinished(JobInterface job) throws QueuingException;

	/**
	 * Called when a job control table synchronization cycle has finished.
	 */
	void notifySynchCycleFinished(long completionTimeMillis) throws QueuingException;

	/**
	 * @return the generator of the jobs that load the job control table rows of the application
	 */
	JobGeneratorInterface getJobControlTableRowGeneratorJobs(ExecContext execContext, int priority) throws QueuingException;

	/**
	 * Schedules the application's batch jobs read from the job control table.
	 */
	void processApplicationBatchJobs(List<JobInterface> jobs) throws QueuingException;

	/**
	 * @return the rows of the job control table that belong together with the given job
	 */
	List<JCTActivationRequest> getSiblingJCTRecords(String existingJobId) throws QueuingException;

	/** Called when the server hit an error it cannot recover from. */
	void registerFatalError(Throwable t);

	/** @return the display label of a job status attribute */
	String getLabelForApplicationPropertyKey(String key);

	/** @return the name of the user's data directory */
	String getLogDirectoryForUser(String userUniqueName) throws QueuingException;

	/** @return the user's id in the application's tables */
	String getUserIdForUser(String userUniqueName) throws QueuingException;
}
