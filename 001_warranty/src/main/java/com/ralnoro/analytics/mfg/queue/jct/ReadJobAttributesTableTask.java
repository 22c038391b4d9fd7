package com.ralnoro.analytics.mfg.queue.jct;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.JobStatus;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the job attributes table and adds each attribute to its row in the result of
 * {@link ReadJobControlTableTask}, which must have run before.
 */
public class ReadJobAttributesTableTask extends TaskWspsJdbcSqlJctBase {

	private final String _schema;

	/**
	 * @param schema schema of the job control tables; the configured one when null
	 */
	public ReadJobAttributesTableTask(JobInterface owningJob, String schema) {
		super(owningJob);
		_schema = schema;
	}

	public String getSql() {
		return "select jobid, attrname, attrvalue from " + jctTable(_schema, "jobattributes");
	}

	public void handleResultSet(ResultSet rs) {
		try {
			List rows = (List)getInterTaskResult(ReadJobControlTableTask.ITR_ALL_ROWS);
			if (rows == null) {
				throw new IllegalStateException("The job control table rows must be read before their attributes");
			}
			Map<String, JobStatus> byId = new HashMap<String, JobStatus>();
			for (int i = 0; i < rows.size(); i++) {
				JobStatus row = (JobStatus)rows.get(i);
				byId.put(row.getJobId(), row);
			}
			while (rs.next()) {
				JobStatus row = byId.get(QueueUtil.getStringColumnValue(rs, 1));
				if (row != null) {
					row.insertJobAttribute(QueueUtil.getStringColumnValue(rs, 2), QueueUtil.getStringColumnValue(rs, 3));
				}
			}
		} catch (Exception e) {
			setExecutionError(e);
		}
	}
}
