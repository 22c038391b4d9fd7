package com.ralnoro.analytics.mfg.queue.jobmgmt;

import com.ralnoro.analytics.mfg.queue.jct.TaskWspsJdbcSqlJctBase;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.sql.Timestamp;

/**
 * Copies the ids of the jobs in the job control table into the work table WORK.EXISTINGJOBIDS
 * for the tasks that follow: jobid, subjectid, subjecttype, runcode, loginid and a flag
 * "rescue" (1 for a job that has been submitted or running longer than the rescue time, whose
 * work is to be taken over).
 */
public class CreateExistingJobIdsInWorkDatasetTask extends TaskWspsJdbcSqlJctBase {

	private final String _userUniqueName;
	private final int _rescueAfterMinutes;

	/**
	 * @param userUniqueName user the job control rows are read for (rows without a user belong to all)
	 * @param rescueAfterMinutes age after which a submitted or running job counts as lost
	 */
	public CreateExistingJobIdsInWorkDatasetTask(JobInterface owningJob, String userUniqueName, int rescueAfterMinutes) {
		super(owningJob);
		_userUniqueName = userUniqueName;
		_rescueAfterMinutes = rescueAfterMinutes;
	}

	public String getSql() {
		return "create table work.existingjobids as select jobid, subjectid, subjecttype, runcode, loginid,"
			+ " case when runcode in ('SUBMITTED', 'RUNNING') and lastupdated < ? then 1 else 0 end as rescue from "
			+ jctTable(null, "jobcontrol");
	}

	protected Object[] getSqlParameters() {
		return new Object[] {new Timestamp(System.currentTimeMillis() - _rescueAfterMinutes * 60000L)};
	}

	public void execute() throws QueuingException {
		runSql("drop table if exists work.existingjobids");
		super.execute();
		getOwningJob().logJobComment("Existing job ids copied to WORK.EXISTINGJOBIDS for " + _userUniqueName);
	}
}
