/*
 * Queries the analysis and job control tables for reports flagged with auto-update code C whose
 * job control row has run code RESET. getSql builds the query and handleResultSet turns each row
 * into a JobControlSubjectIdUpdateSpec. The specs are published under "listOfReportsToCopy" for
 * later tasks of the owning job.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jct.TaskWspsJdbcSqlJctBase;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.JobControlSubjectIdUpdateSpec;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class FetchBatchReportsToCopyTask extends TaskWspsJdbcSqlJctBase {
	private final static String COL_ANALYSIS_STATUS = "status";
	private final static String COL_ANALYSIS_ID = "id";
	private final static String COL_ANALYSIS_AUTO_UPDATE = "auto_update";
	private final static String COL_ANALYSIS_COUNTER = "counter";
	private final static String COL_ANALYSIS_TYPE = "atype";
 
	/**
	 * FetchBatchReportsToCopyTask constructor
	 * 
	 * @param owningJob
	 *            The job which owns this task
	 */
	public FetchBatchReportsToCopyTask(JobInterface owningJob) {
		super(owningJob);
	}
	
	/**
	 * The type filter values are the metadata names of the EIType constants, read once when the
	 * class loads.
	 */
	private final static String EIANALYTICAL_VALUE = EIType.ANALYTICAL.getMetadataName();
	private final static String EITHRESHOLD_VALUE = EIType.THRESHOLD.getMetadataName();

	/**
	 * Method which gets the SQL which is used to retrieve the report which is to be copied 
	 * 
	 * @return String - The SQL which is used to retrieve the report which is to be copied  
	 */
	@Override
	public String getSql() {
		StringBuffer sb = new StringBuffer();

		sb.append("SELECT ");
		sb.append(COL_ANALYSIS_ID).append(", ");
		sb.append("jobid").append(", ");
		sb.append("loginid").append(", ");
		// Locale is qualified with the jobcontrol table name, so the value read back as "locale"
		// comes from the job control row.
		sb.append("jobcontrol").append(".").append("locale").append(", ");
		sb.append("subjecttype");

		sb.append(" FROM ");

		// The analysis table is in the USERDL schema and jobcontrol is in the PARMSL schema; the
		// WHERE clause below joins them.
		sb.append(Configuration.USERDL_SCHEMA.getValue());
		sb.append(".").append("analysis");
		sb.append(", ");
		sb.append(Configuration.PARMSL_SCHEMA.getValue());
		sb.append(".").append("jobcontrol").append(" WHERE (");

		// look for the EI analytical or threshold reports, or counting reports
		sb.append(COL_ANALYSIS_TYPE).append(" in ('");
		sb.append(EIANALYTICAL_VALUE).append("' '");
		sb.append(EITHRESHOLD_VALUE).append("') OR ");
		// A positive counter on its own qualifies a report, whatever its type.
		sb.append(COL_ANALYSIS_COUNTER).append(" > 0");

		sb.append(") AND ");

		sb.append(COL_ANALYSIS_STATUS).append(" in (");
		sb.append("'").append("R").append("' ");
		sb.append("'").append("E").append("'");
		sb.append(") AND ");

		sb.append(COL_ANALYSIS_AUTO_UPDATE);
		sb.append(" = ");
		sb.append("'").append("C").append("'");

		sb.append(" AND ");

		// Joining subjectid to the analysis id ties each analysis to its own job control row.
		sb.append("subjectid");
		sb.append(" = ");
		sb.append(COL_ANALYSIS_ID);

		sb.append(" AND ");

		sb.append("runcode");
		sb.append(" = ");
		sb.append("'").append("RESET").append("'");

		String sql = sb.toString();
		return sql;
	}

	
	@Override
	public void handleResultSet(ResultSet resultSet) {
		try {
			List<JobControlSubjectIdUpdateSpec> analysisIdsToCopy = new ArrayList<JobControlSubjectIdUpdateSpec> ();

			// Each row becomes one spec holding the job id, analysis id, subject type, queuing
			// user and locale. An empty result still stores an empty list.
			while (resultSet.next()) {
				String jobId = QueueUtil.getStringColumnValue(resultSet, "jobid");
				String analysisId = QueueUtil.getStringColumnValue(resultSet, COL_ANALYSIS_ID);
				String queuingOnBehalfOfUserId = QueueUtil.getStringColumnValue(resultSet, "loginid");
				String subjectType = QueueUtil.getStringColumnValue(resultSet, "subjecttype");
				String locale = QueueUtil.getStringColumnValue(resultSet, "locale");
				
				JobControlSubjectIdUpdateSpec info = new JobControlSubjectIdUpdateSpec(jobId, analysisId, subjectType, queuingOnBehalfOfUserId, locale);		
				analysisIdsToCopy.add(info);
			}

			this.insertInterTaskResult("listOfReportsToCopy", analysisIdsToCopy);

		} catch (Exception e) {
			// A failure is recorded as the task's execution error instead of being thrown, and no
			// list is stored.
			setExecutionError(e);
		}
	}


}
