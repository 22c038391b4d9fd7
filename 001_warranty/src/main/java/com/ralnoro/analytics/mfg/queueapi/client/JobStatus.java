package com.ralnoro.analytics.mfg.queueapi.client;

/**
 * A row of the job control table, with its attributes, as read back from the table.
 */
public class JobStatus extends JobSpec {
	private static final long serialVersionUID = 1L;

	public JobStatus(String jobId, String waitOnJobId, String waitOnJobType, String jobName, String jobType, String locale,
			String userId, String subjectId, String subjectType, String appName, String runCode) {
		super(jobId, waitOnJobId, waitOnJobType, jobName, jobType, locale, userId, subjectId, subjectType, appName, runCode);
	}
}
