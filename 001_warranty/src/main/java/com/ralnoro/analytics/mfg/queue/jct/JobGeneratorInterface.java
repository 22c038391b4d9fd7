package com.ralnoro.analytics.mfg.queue.jct;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

/**
 * Hands out, one after the other, the jobs of a job train; the queue runs each job before it
 * asks for the next.
 */
public interface JobGeneratorInterface {

	/** @return false once the generator will hand out no more jobs */
	boolean getHasMoreJobs() throws QueuingException;

	/** @return the next job to run, or null when there is none for now */
	JobInterface getNextJob() throws QueuingException;

	/** Tells the generator that one of its jobs failed. */
	void notifyFailedJob(JobInterface failedJob) throws QueuingException;

	/** Releases what the generator holds. */
	void cleanUp() throws QueuingException;
}
