package com.ralnoro.analytics.mfg.queue.jobmgmt;

import com.ralnoro.analytics.mfg.queue.jct.FetchJobIdForSpecificJobParametersTask;
import com.ralnoro.analytics.mfg.queue.jct.TaskWspsJdbcSqlJctBase;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

/**
 * Gives a job control table row a new subject (for example the copy of a report). The row is
 * the given job id, or the one {@link FetchJobIdForSpecificJobParametersTask} found; the new
 * subject id is read from the named inter-task result (an ID or a String).
 */
public class UpdateJobControlTableRecordSubjectIdTask extends TaskWspsJdbcSqlJctBase {

	private final String _schema;
	private final String _jobId;
	private final String _oldSubjectId;
	private final String _newSubjectIdItrName;

	/**
	 * @param jobId id of the row; null takes the id found by FetchJobIdForSpecificJobParametersTask
	 * @param oldSubjectId when not null, the row is changed only if it still has this subject
	 * @param newSubjectIdItrName inter-task result that holds the new subject id
	 */
	public UpdateJobControlTableRecordSubjectIdTask(JobInterface owningJob, String schema, String jobId, String oldSubjectId,
			String newSubjectIdItrName) {
		super(owningJob);
		_schema = schema;
		_jobId = jobId;
		_oldSubjectId = oldSubjectId;
		_newSubjectIdItrName = newSubjectIdItrName;
	}

	public String getSql() {
		return "update " + jctTable(_schema, "jobcontrol") + " set subjectid = ? where jobid = ?" + (_oldSubjectId == null ? "" : " and subjectid = ?");
	}

	public void execute() throws QueuingException {
		String jobId = _jobId != null ? _jobId : (String)getInterTaskResult(FetchJobIdForSpecificJobParametersTask.ITR_JOB_ID);
		Object newSubject = getInterTaskResult(_newSubjectIdItrName);
		if (jobId == null || newSubject == null) {
			throw new QueuingException("Job id [" + jobId + "] or new subject id [" + _newSubjectIdItrName + "] missing");
		}
		String newSubjectId = newSubject instanceof ID ? ((ID)newSubject).getInternalRep() : newSubject.toString();
		if (_oldSubjectId == null) {
			runSql(getSql(), newSubjectId, jobId);
		} else {
			runSql(getSql(), newSubjectId, jobId, _oldSubjectId);
		}
	}
}
