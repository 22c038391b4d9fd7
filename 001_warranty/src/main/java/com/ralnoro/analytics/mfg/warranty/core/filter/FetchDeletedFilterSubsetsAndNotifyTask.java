/*
 * Reads every row of the pending-deletion table for filter subsets and tells the affected domain
 * objects that they have changed. getSql builds the query. handleResultSet classifies each row's
 * domain object ID by its prefix. Project nodes are notified row by row, while report and
 * emerging-issue analysis IDs are collected and sent as one batch each after all rows are read.
 * Failures are recorded on the task through setExecutionError rather than thrown.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.ei.RemoteEIWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.core.report.RemoteReportWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.EIAnalysisEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ProjectNodeEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ReportEvent;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the filter subset IDs marked as pending deletion and notifies
 * the corresponding project/report if need be
 * 
 */
public class FetchDeletedFilterSubsetsAndNotifyTask extends TaskJdbcSql {
	/**
	 * Together these give the library-qualified table the query reads, work.filterSubsetDeletes.
	 */
	public static final String DELETION_RESULTS_LIB_NAME = "work";
	public static final String DELETION_RESULTS_TABLE_NAME = "filterSubsetDeletes";

	private static final String COLNAME_SUBSET_ID = "SubsetId";
	private static final String COLNAME_DATA_SELECTION_ID = "DataSelectionId";
	private static final String COLNAME_DOMAIN_OBJECT_ID = "DomainObjectId";
	private static final String COLNAME_DOMAIN_OBJECT_SUBID = "DomainObjectSubId";
	
	public FetchDeletedFilterSubsetsAndNotifyTask(JobInterface job) {
		super(job, 3);
	}

	/**
	 * Produces "SELECT SubsetId, DataSelectionId, DomainObjectId, DomainObjectSubId FROM
	 * work.filterSubsetDeletes" with no WHERE clause, so every row of the table is returned.
	 */
	public String getSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		sb.append(COLNAME_SUBSET_ID).append(", ");
		sb.append(COLNAME_DATA_SELECTION_ID).append(", ");
		sb.append(COLNAME_DOMAIN_OBJECT_ID).append(", ");
		sb.append(COLNAME_DOMAIN_OBJECT_SUBID).append(" FROM ");
		sb.append(DELETION_RESULTS_LIB_NAME).append(".");
		sb.append(DELETION_RESULTS_TABLE_NAME);
		return sb.toString();
	}

	public void handleResultSet(ResultSet rs) {
		try {
			// Events are fired with the application-wide session rather than a caller's session,
			// since this task is built from a job alone.
			WarrantyAnalysisApplication staticApp = WarrantyAnalysisApplication.getInstance();
			SessionInfo si = staticApp.getSessionInfo();
			// batch up the report/emerging issue notifications
			List reportAnalysisIds = new ArrayList();
			List emergingIssueAnalysisIds = new ArrayList();
			while (rs.next()) {
				// get the filter subset ID and data filter ID for logging
				String subsetId = safeTrim(rs.getString(COLNAME_SUBSET_ID));
				String dataSelectionId = safeTrim(rs.getString(COLNAME_DATA_SELECTION_ID));
				// get the project/report/analysis ID
				ID domainObjectId = new ID(safeTrim(rs.getString(COLNAME_DOMAIN_OBJECT_ID)));
				// get the node ID
				String domainObjectSubId = safeTrim(rs.getString(COLNAME_DOMAIN_OBJECT_SUBID));
				
				_logger.info(
					"Read deleted filter subset record, FSID: "
						+ subsetId
						+ " DSID: "
						+ dataSelectionId
						+ " DomainID: "
						+ domainObjectId
						+ " DomainSubID: "
						+ domainObjectSubId);
				// A project row fires its event at once, using the sub ID as the node ID, so three
				// rows for one project produce three events.
				if (IDHelper.isProjectId(domainObjectId)) {
						RemoteProjectImpl.fireProjectNodeEvent(
							si,
							domainObjectId,
							new ID(domainObjectSubId),
							ProjectNodeEvent.EVENT_TYPE_UPDATE);
				} else if(IDHelper.isReportId(domainObjectId)) {
					reportAnalysisIds.add(domainObjectId);
				} else if(IDHelper.isAnalysisId(domainObjectId)) {
					emergingIssueAnalysisIds.add(domainObjectId);
				} else {
						// not recognized so just log the error
						_logger.error(
							"Unknown workspace prefix for domain object ID: ["
								+ domainObjectId + "] for FSID: [" + subsetId + "]");
				}
			}
			// notify the affected report analyses
			if (reportAnalysisIds.size() > 0) {
				// Batches are sent only after the whole result set has been read, and only when
				// non-empty.
				RemoteReportWorkspaceImpl.fireReportEvent(
					si,
					reportAnalysisIds,
					ReportEvent.EVENT_TYPE_UPDATE);
			}
			// notify the affected emerging issue analyses
			if (emergingIssueAnalysisIds.size() > 0) {
				RemoteEIWorkspaceImpl.fireEIAnalysisEvent(
					si,
					emergingIssueAnalysisIds,
					EIAnalysisEvent.EVENT_TYPE_UPDATE);
			}
		} catch (Exception e) {
			// Any failure, including one partway through the rows, is stored on the task. Events
			// already fired for earlier project rows are not undone, and the batched report and
			// analysis events are skipped.
			setExecutionError(e);
		}
	}

	/**
	 * Null passes through unchanged, so a NULL column stays null after trimming.
	 */
	private String safeTrim(String s) {
		if (s != null) {
			s = s.trim();
		}
		return s;
	}

}
