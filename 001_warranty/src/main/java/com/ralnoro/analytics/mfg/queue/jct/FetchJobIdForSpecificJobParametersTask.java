package com.ralnoro.analytics.mfg.queue.jct;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;

import java.sql.ResultSet;

/**
 * Finds the id of the job control table row of a subject, application, job and job type and
 * stores it as the inter-task result {@link #ITR_JOB_ID}.
 */
public class FetchJobIdForSpecificJobParametersTask extends TaskWspsJdbcSqlJctBase {

	public static final String ITR_JOB_ID = "InterTaskResultName_JCTJobId";

	private final String _schema;
	private final String _subjectId;
	private final String _appName;
	private final String _jobName;
	private final String _jobType;
	private final boolean _mustExist;

	/**
	 * @param mustExist whether the task fails when there is no such row
	 */
	public FetchJobIdForSpecificJobParametersTask(JobInterface owningJob, String schema, String subjectId, String appName, String jobName,
			String jobType, boolean mustExist) {
		super(owningJob);
		_schema = schema;
		_subjectId = subjectId;
		_appName = appName;
		_jobName = jobName;
		_jobType = jobType;
		_mustExist = mustExist;
	}

	public String getSql() {
		return "select jobid from " + jctTable(_schema, "jobcontrol") + " where subjectid = ? and appname = ? and jobname = ? and jobtype = ?";
	}

	protected Object[] getSqlParameters() {
		return new Object[] {_subjectId, _appName, _jobName, _jobType};
	}

	public void handleResultSet(ResultSet rs) {
		try {
			if (rs.next()) {
				insertInterTaskResult(ITR_JOB_ID, QueueUtil.getStringColumnValue(rs, 1));
			} else if (_mustExist) {
				throw new IllegalStateException("No job control table row for subject [" + _subjectId + "] of job [" + _jobName + "]");
			}
		} catch (Exception e) {
			setExecutionError(e);
		}
	}
}
