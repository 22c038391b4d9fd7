package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Description of a batch job as held in the job control table: who runs which job on which
 * subject, what it waits on, and its named attributes.
 */
public class JobSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _jobId;
	private final String _waitOnJobId;
	private final String _waitOnJobType;
	private final String _jobName;
	private final String _jobType;
	private final String _locale;
	private final String _userId;
	private final String _subjectId;
	private final String _subjectType;
	private final String _appName;
	private final String _runCode;
	private final Map<String, String> _attributes = new LinkedHashMap<String, String>();

	public JobSpec(String jobId, String waitOnJobId, String waitOnJobType, String jobName, String jobType, String locale,
			String userId, String subjectId, String subjectType, String appName, String runCode) {
		_jobId = jobId;
		_waitOnJobId = waitOnJobId;
		_waitOnJobType = waitOnJobType;
		_jobName = jobName;
		_jobType = jobType;
		_locale = locale;
		_userId = userId;
		_subjectId = subjectId;
		_subjectType = subjectType;
		_appName = appName;
		_runCode = runCode;
	}

	/**
	 * Sets a named attribute; a null value removes it.
	 */
	public void insertJobAttribute(String name, String value) {
		if (value == null) {
			_attributes.remove(name);
		} else {
			_attributes.put(name, value);
		}
	}

	public String getJobAttribute(String name) {
		return _attributes.get(name);
	}

	public Map<String, String> getJobAttributes() {
		return _attributes;
	}

	public String getJobId() {
		return _jobId;
	}

	public String getWaitOnJobId() {
		return _waitOnJobId;
	}

	public String getWaitOnJobType() {
		return _waitOnJobType;
	}

	public String getJobName() {
		return _jobName;
	}

	public String getJobType() {
		return _jobType;
	}

	public String getLocale() {
		return _locale;
	}

	public String getUserId() {
		return _userId;
	}

	public String getSubjectId() {
		return _subjectId;
	}

	public String getSubjectType() {
		return _subjectType;
	}

	public String getAppName() {
		return _appName;
	}

	public String getRunCode() {
		return _runCode;
	}
}
