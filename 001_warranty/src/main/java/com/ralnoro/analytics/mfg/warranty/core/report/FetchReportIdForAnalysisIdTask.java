package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSqlLoop;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * expects one or a chain of analysis IDs to be provided via either
 * _analysisId or the ITC;
 * Fetches report ID of the report, if it exists; if not, and a single
 * analysis ID was given, sets an execution error.
 * Inserts a single ITR:
 * itrReportIdForAnalysisId: ID of the report
 */
public class FetchReportIdForAnalysisIdTask extends TaskJdbcSqlLoop {

	private ID _analysisId;
	private String _subjectType;

	/**
	 *
	 * @param owningJob
	 * @param analysisId may be null, in which case the analysis IDs are
	 * taken from the analysis ID chain inter-task result
	 * @param subjectType May be null; determines which workspace table to query
	 */
	public FetchReportIdForAnalysisIdTask(JobInterface owningJob,
			ID analysisId, String subjectType) {
		super(owningJob, 3);
		_analysisId = analysisId;
		_subjectType = subjectType;
	}

	/**
	 * instance variable _loopDataItem is the current analysis ID
	 */
	public String getSql() {
			StringBuffer sb = new StringBuffer();
			String tableName = "report_workspace";
			if (_subjectType != null && EIType.getSWASpecificSortaLikeAdHocAnalysesEITypeFromMetaName(_subjectType) != null) {
				tableName = "ei_workspace";
			}

			sb.append("select ws.id as reportid ");
			sb.append("from ");
			sb.append(Configuration.USERDL_SCHEMA.getValue());
			sb.append(".analysis an, ");
			sb.append(Configuration.USERDL_SCHEMA.getValue());
			sb.append(".");
			sb.append(tableName);
			sb.append(" ws ");
			sb.append("where ws.analid = an.id and an.id = '");
			// escape quotes inside the literal
			sb.append(String.valueOf(_loopDataItem).replace("'", "''"));
			sb.append("'");

			String sql = sb.toString();
			return sql;
	}

	/**
	 * result set should have one column: reportId, which is
	 * constructed as an ID.
	 */
	public void handleResultSet(ResultSet rs) {
		try {
			// Only the first row is used. A missing row is an error only for an explicitly given
			// ID. In chain mode the analysis is skipped silently.
			if (rs.next()) {
				String reportId = QueueUtil.getStringColumnValue(rs,"reportId");
				insertInterTaskResult("itrReportIdForAnalysisId", new ID(reportId));
			} else if (_analysisId != null) {
				throw new IllegalArgumentException("No report ID found for " +
					"analysis ID " + _analysisId.getInternalRep() +
					" for subjectType " + _subjectType);
			}
		} catch(Exception e) {
			// Errors are recorded on the task instead of thrown, so the loop framework decides how
			// the job fails.
			this.setExecutionError(e);
		}
	}

	/**
	 * With an explicit ID the loop runs once. Otherwise it runs over every ID in the
	 * "analysisIdChain" result.
	 */
	public List getLoopData() throws QueuingException {
		List analysisIds = null;
		if (_analysisId != null) {
			analysisIds = new ArrayList();
			analysisIds.add(_analysisId);
		} else {
			analysisIds = (List)getInterTaskResult("analysisIdChain");
		}
		return analysisIds;
	}


}
