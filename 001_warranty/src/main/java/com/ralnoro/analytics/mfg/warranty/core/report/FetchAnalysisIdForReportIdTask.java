package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.sql.ResultSet;

/**
 * Retrieves the Analysis ID for a given report and places it into the inter-task results.
 */
public class FetchAnalysisIdForReportIdTask extends TaskJdbcSql {
	
	/**
	 * Later tasks read the analysis ID under this exact string, spelling included, so it must not
	 * change on its own.
	 */
	public static final String ITRNAME_ANALYSISID_FOR_REPORTID = "itrAnalsisIdForReportId";
	
	private ID _reportId; 
	private String _subjectType;

	/**
	 * @param owningJob - the owning job
	 * @param reportId - the ID of the report
	 * @param subjectType - the subject type of the report
	 */
	public FetchAnalysisIdForReportIdTask(JobInterface owningJob, ID reportId, String subjectType) {
		super(owningJob, 3);
		_reportId = reportId;
		_subjectType = subjectType;
	}

	/**
	 * The SQL for retrieving an Analysis ID from a report
	 */
	public String getSql() {
		StringBuffer sb = new StringBuffer();
		String tableName = "report_workspace";
		
		// Analytical and threshold subject types, matched without regard to case, read
		// ei_workspace. Any other type, including null, reads report_workspace.
		if( (_subjectType != null) && // a null subject type uses the report workspace
				(_subjectType.equalsIgnoreCase(EIType.ANALYTICAL.getMetadataName())
						|| _subjectType.equalsIgnoreCase(EIType.THRESHOLD.getMetadataName())) ) {
			tableName = "ei_workspace";
		}
		
		sb.append("select ws.analid as analysisid ");
		sb.append("from ");
		sb.append(Configuration.USERDL_SCHEMA.getValue());
		sb.append(".").append(tableName).append(" ").append("ws ");
		sb.append("where ws.id = '").append(quoteLiteral(String.valueOf(_reportId.getInternalRep())));
		sb.append("'");
		String sql = sb.toString();
		return sql;
	}

	/**
	 * Doubles single quotes so the value stays inside its SQL string literal.
	 */
	private static String quoteLiteral(String value) {
		// For example, a'b becomes a''b. replaceAll takes a regex, but a single quote has no
		// special meaning in one.
		return value.replaceAll("'", "''");
	}

	/**
	 * Reads the Analysis ID of the given report
	 * 
	 * @param rs - The result set containing the Analysis ID
	 */
	public void handleResultSet(ResultSet rs) {
		try {
			// Only the first row is read. With no rows, the exception thrown here is caught below
			// and recorded like any other failure.
			if( !rs.next() ) {
				// no analysis created
				throw new IllegalArgumentException(
						"No analysis ID found for report ID " + _reportId.getInternalRep()
								+ " for subjectType " + _subjectType);
			} 
			else {
				// extract the analysis ID
				String analysisid = QueueUtil.getStringColumnValue(rs, "analysisid");
				// place the analysis ID into the task result
				insertInterTaskResult(ITRNAME_ANALYSISID_FOR_REPORTID, new ID(analysisid));
			}
		}
		catch (Exception e) {
			// Failures are recorded on the task rather than thrown from the handler.
			setExecutionError(e);
		}
	}

}
