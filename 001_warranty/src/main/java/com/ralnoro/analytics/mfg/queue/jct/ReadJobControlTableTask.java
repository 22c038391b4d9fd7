package com.ralnoro.analytics.mfg.queue.jct;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.JobStatus;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of the job control table (all, or those of one application) into the
 * inter-task result {@link #ITR_ALL_ROWS}, a List of JobStatus without attributes (see
 * {@link ReadJobAttributesTableTask}).
 */
public class ReadJobControlTableTask extends TaskWspsJdbcSqlJctBase {

	public static final String ITR_ALL_ROWS = "InterTaskResultName_JCTAllRows";

	private final String _schema;
	private final String _appName;

	/**
	 * @param schema schema of the job control table; the configured one when null
	 * @param appName application whose rows are read; all rows when null
	 */
	public ReadJobControlTableTask(JobInterface owningJob, String schema, String appName) {
		super(owningJob);
		_schema = schema;
		_appName = appName;
	}

	public String getSql() {
		String sql = "select jobid, waitonjobid, waitonjobtype, jobname, jobtype, locale, loginid, subjectid, subjecttype, appname, runcode from "
			+ jctTable(_schema, "jobcontrol");
		return _appName == null ? sql : sql + " where appname = ?";
	}

	protected Object[] getSqlParameters() {
		return _appName == null ? new Object[0] : new Object[] {_appName};
	}

	public void handleResultSet(ResultSet rs) {
		try {
			List<JobStatus> rows = new ArrayList<JobStatus>();
			while (rs.next()) {
				rows.add(new JobStatus(QueueUtil.getStringColumnValue(rs, 1), QueueUtil.getStringColumnValue(rs, 2),
					QueueUtil.getStringColumnValue(rs, 3), QueueUtil.getStringColumnValue(rs, 4), QueueUtil.getStringColumnValue(rs, 5),
					QueueUtil.getStringColumnValue(rs, 6), QueueUtil.getStringColumnValue(rs, 7), QueueUtil.getStringColumnValue(rs, 8),
					QueueUtil.getStringColumnValue(rs, 9), QueueUtil.getStringColumnValue(rs, 10), QueueUtil.getStringColumnValue(rs, 11)));
			}
			insertInterTaskResult(ITR_ALL_ROWS, rows);
		} catch (Exception e) {
			setExecutionError(e);
		}
	}
}
