/*
 * Extends the ancestry snapshot job to build a ReportDataLineage for one report. preprocess keeps
 * the parent's tasks, then adds a task that maps the analysis ID to a report ID and, last,
 * FetchReportDataLineageTask. That task reads the report ID stored under
 * "itrReportIdForAnalysisId" and builds one SQL join across the workspace, analysis and
 * filter-subset tables. It also reads "autoUpdateReportObjects", the key the parent's postprocess
 * uses, when it builds the result. The result lands in _dataLineage, which postprocess returns; it
 * stays null if the query or row handling failed.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.report.FetchReportIdForAnalysisIdTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.ReportDataLineage;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.ReportInfo;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

public class FetchReportDataLineageCommand extends FetchReportAncestrySnapshotCommand {

    /**
     * Only copied into the ReportDataLineage; it plays no part in the query.
     */
    private String _jobId;

    /**
     * Set only by the inner task's handleResultSet, and only when a row is found.
     */
    private ReportDataLineage _dataLineage;

    public FetchReportDataLineageCommand(SessionInfo si, String reportType, String analysisType, String analysisId,
            String jobId) {
        super(si, reportType, analysisType, analysisId);

        _jobId = jobId;
    }

    protected List<TaskInterface> preprocess() throws WarrantyException {
        // The parent's tasks come first, ahead of the ID mapping and lineage tasks appended below.
        List<TaskInterface> tasks = super.preprocess();

        // need to map analysis ID -> report ID
        tasks.add(new FetchReportIdForAnalysisIdTask(null, new ID(this._analysisId), this._analysisType));

        // Added after the ID mapping task because getSql needs the report ID that task stores.
        tasks.add(new FetchReportDataLineageTask());

        return tasks;
    }

    protected Object postprocess(JobInterface job) throws WarrantyException {
        return this._dataLineage;
    }

    private class FetchReportDataLineageTask extends TaskJdbcSql {

        public FetchReportDataLineageTask() {
            super(null, 3);
        }

        public String getSql() {
            String reportId = null;

            String wsTableName = "Report_workspace";
            // A non-null EI type for the analysis type switches the query to Ei_workspace;
            // otherwise Report_workspace is used.
            if (EIType.getSWASpecificSortaLikeAdHocAnalysesEITypeFromMetaName(_analysisType) != null) {
                wsTableName = "Ei_workspace";
            }

            try {
                // A failed lookup and a missing ID raise the same IllegalStateException, so the
                // message does not tell them apart.
                ID id = (ID) getInterTaskResult("itrReportIdForAnalysisId");
                if (id != null) {
                    reportId = id.getInternalRep();
                }
            }
            catch (Exception e1) {
                throw new IllegalStateException("Failed to find report ID for analysis " + _analysisId);
            }

            if (reportId == null) {
                throw new IllegalStateException("Failed to find report ID for analysis " + _analysisId);
            }

            String userDlLib = Configuration.USERDL_SCHEMA.getValue();
            StringBuffer sb = new StringBuffer();

            sb.append("SELECT WS.ID, WS.NAME, WS.DESCR, WS.ANALID, WS.AUTHOR, ");
            sb.append("A.CRT_DATE, A.MOD_DATE, ");
            sb.append("A.MOD_DATE AS RUNDATE, ");
            sb.append("A.ATYPE, A.WARRANTYTYPE, A.DATASELECTIONID, A.STATUS, ");
            sb.append("F1.ID, F1.NAME, F1.CRT_DATE, F1.MOD_DATE, F1.ETL_DATETIME, F1.DATASOURCEID, ");
            sb.append("F2.ID, F2.NAME, F2.CRT_DATE, F2.MOD_DATE, F2.ETL_DATETIME, F2.DATASOURCEID ");
            // Column order matters because handleResultSet reads by position, so adding or moving
            // a selected column shifts every index after it. Position 8 repeats A.MOD_DATE under
            // the alias RUNDATE.
            sb.append("FROM ").append(userDlLib);
            sb.append(".").append(wsTableName);
            sb.append(" WS, ");
            sb.append(userDlLib).append(".ANALYSIS A, (");
            // The left outer join keeps the primary filter subset F1 even when its WSLINK matches
            // no row; then positions 19 to 24 come back NULL.
            sb.append(userDlLib).append(".USR_SFILTERS F1 LEFT OUTER JOIN ");
            sb.append(userDlLib).append(".USR_SFILTERS F2 ON F2.ID = F1.WSLINK) ");
            sb.append("WHERE WS.ANALID EQ A.ID AND A.DATASELECTIONID = F1.ID AND WS.ID EQ '");
            // Single quotes are doubled before embedding, so an ID such as ab'c is sent as
            // 'ab''c'.
            sb.append(reportId.replace("'", "''"));
            sb.append("'");

            String sql = sb.toString();

            return sql;
        }

        public void handleResultSet(ResultSet rs) {
            try {
                // Only the first row is used and any further rows are ignored. No row throws, the
                // catch records it, and _dataLineage stays null.
                if (rs.next()) {
                    String reportId = rs.getString(1);
                    String name = rs.getString(2);

                    // descr is column 3

                    String analId = rs.getString(4);
                    String author = rs.getString(5);

                    // create date is 6

                    Date runDate = QueueUtil.getDateColumnValue(rs, 8);

                    // atype is 9
                    // warrantytype is 10
                    // dataselectionid is 11
                    // status is col 12

                    // primary filter subset
                    String primaryDSID = rs.getString(13);

                    String primaryDSName = rs.getString(14);

                    // Dates are read by position through QueueUtil.getDateColumnValue, so each
                    // index must match the select list above.
                    Date primaryDSCreateDateTime = QueueUtil.getDateColumnValue(rs, 15);

                    Date primaryDSModifyDateTime = QueueUtil.getDateColumnValue(rs, 16);

                    Date primaryDSETLDateTime = QueueUtil.getDateColumnValue(rs, 17);

                    // 18 is DataSourceId

                    // 19 onward describe the filter subset linked through WSLINK
                    String wsLinkDSID = rs.getString(19);

                    // The linked-subset values come from the outer join and may be null when F1
                    // has no WSLINK match.
                    String wsLinkDSName = rs.getString(20);

                    Date wsLinkDSCreateDateTime = QueueUtil.getDateColumnValue(rs, 21);

                    Date wsLinkDSModifyDateTime = QueueUtil.getDateColumnValue(rs, 22);

                    Date wsLinkDSETLDateTime = QueueUtil.getDateColumnValue(rs, 23);

                    // Same key the parent's postprocess reads; the unchecked cast assumes a list
                    // of ReportInfo.
                    List<ReportInfo> reportSpecs = (List<ReportInfo>) getInterTaskResult("autoUpdateReportObjects");

                    _dataLineage = new ReportDataLineage(_jobId, reportId, name, author, analId, runDate, primaryDSID,
                            primaryDSName, primaryDSCreateDateTime, primaryDSModifyDateTime, primaryDSETLDateTime,
                            wsLinkDSID, wsLinkDSName, wsLinkDSCreateDateTime, wsLinkDSModifyDateTime,
                            wsLinkDSETLDateTime, reportSpecs);

                }
                else {
                    throw new IllegalStateException("Failed to find result for analysis ID=" + _analysisId);
                }
            }
            catch (Exception e) {
                setExecutionError(e);
            }
        }
    }
}
