package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.Serializable;

/**
 * A job control table row whose subject is to be replaced by a copy of it (for example a
 * report copied by an automatic update).
 */
public class JobControlSubjectIdUpdateSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _jobId;
	private final String _oldSubjectId;
	private final String _subjectType;
	private final String _queuingOnBehalfOfUserId;
	private final String _locale;

	public JobControlSubjectIdUpdateSpec(String jobId, String oldSubjectId, String subjectType, String queuingOnBehalfOfUserId, String locale) {
		_jobId = jobId;
		_oldSubjectId = oldSubjectId;
		_subjectType = subjectType;
		_queuingOnBehalfOfUserId = queuingOnBehalfOfUserId;
		_locale = locale;
	}

	public String getJobId() {
		return _jobId;
	}

	public String getOldSubjectId() {
		return _oldSubjectId;
	}

	public String getSubjectType() {
		return _subjectType;
	}

	public String getQueuingOnBehalfOfUserId() {
		return _queuingOnBehalfOfUserId;
	}

	public String getLocale() {
		return _locale;
	}
}
