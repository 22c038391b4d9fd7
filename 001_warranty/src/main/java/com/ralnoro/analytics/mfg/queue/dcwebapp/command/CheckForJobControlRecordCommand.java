package com.ralnoro.analytics.mfg.queue.dcwebapp.command;

import com.ralnoro.analytics.mfg.queue.JobCommand;
import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.jct.TaskWspsJdbcSqlJctBase;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.JobSpec;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks in the job control table for the row of a subject, application, job name and job type
 * that has the given run code, so that a job started by hand can run under that row's job id.
 * The result is the job id, or null when there is no such row. With skipIfActive, a row whose
 * job is running in the queue right now is not handed out (null is returned).
 */
public class CheckForJobControlRecordCommand extends JobCommand {

	private static final String ITR_JOB_ID = "InterTaskResultName_JCTCheckJobId";

	private final String _subjectId;
	private final String _appName;
	private final String _jobName;
	private final String _jobType;
	private final String _runCode;
	private final boolean _skipIfActive;

	public CheckForJobControlRecordCommand(QueueManager queueManager, String subjectId, String appName, String jobName,
			String jobType, String runCode, boolean skipIfActive) {
		super(queueManager, null, appName);
		_subjectId = subjectId;
		_appName = appName;
		_jobName = jobName;
		_jobType = jobType;
		_runCode = runCode;
		_skipIfActive = skipIfActive;
	}

	protected List<TaskInterface> preProcess() throws QueuingException {
		List<TaskInterface> tasks = new ArrayList<TaskInterface>();
		tasks.add(new FindJobControlRowTask());
		return tasks;
	}

	protected Object postProcess(JobInterface job) throws QueuingException {
		String jobId = (String)job.getInterTaskResult(ITR_JOB_ID);
		if (jobId != null && _skipIfActive) {
			JobSpec active = getQueueManager().findJobBySubjectId(_jobName, _subjectId, true);
			if (active != null && jobId.equals(active.getJobId())) {
				jobId = null;
			}
		}
		return jobId;
	}

	private class FindJobControlRowTask extends TaskWspsJdbcSqlJctBase {

		FindJobControlRowTask() {
			super(null);
		}

		public void execute() throws QueuingException {
			try {
				getQueueManager().getJobControlTableSynchManager().ensureTables(getJdbcConnection());
			} catch (java.sql.SQLException e) {
				throw new QueuingException("Failed to reach the job control table", e);
			}
			super.execute();
		}

		public String getSql() {
			return "select jobid from " + jctTable(null, "jobcontrol")
				+ " where subjectid = ? and appname = ? and jobname = ? and jobtype = ? and runcode = ?";
		}

		protected Object[] getSqlParameters() {
			return new Object[] {_subjectId, _appName, _jobName, _jobType, _runCode};
		}

		public void handleResultSet(ResultSet rs) {
			try {
				if (rs.next()) {
					insertInterTaskResult(ITR_JOB_ID, QueueUtil.getStringColumnValue(rs, 1));
				}
			} catch (Exception e) {
				setExecutionError(e);
			}
		}
	}
}
