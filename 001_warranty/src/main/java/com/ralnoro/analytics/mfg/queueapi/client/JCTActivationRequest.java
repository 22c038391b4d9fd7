package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.Serializable;

/**
 * Request to (re)activate one row of the job control table.
 */
public class JCTActivationRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _subjectId;
	private final String _subjectType;
	private final String _jobName;
	private final String _jobType;
	private final String _jobId;
	private final boolean _runImmediately;

	public JCTActivationRequest(String subjectId, String subjectType, String jobName, String jobType, String jobId, boolean runImmediately) {
		_subjectId = subjectId;
		_subjectType = subjectType;
		_jobName = jobName;
		_jobType = jobType;
		_jobId = jobId;
		_runImmediately = runImmediately;
	}

	public String getSubjectId() {
		return _subjectId;
	}

	public String getSubjectType() {
		return _subjectType;
	}

	public String getJobName() {
		return _jobName;
	}

	public String getJobType() {
		return _jobType;
	}

	public String getJobId() {
		return _jobId;
	}

	public boolean isRunImmediately() {
		return _runImmediately;
	}
}
