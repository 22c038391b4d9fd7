package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.ReportInfo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Task that retrieves metadata information for reports that should be auto-updated.  The returned objects are
 * lists of the ReportInfo class for further processing.
 */
public class GetReportAutoUpdateNewObjectsTask extends TaskJdbcSql {
   /**
    * Both the single-query path and the EI second phase store their List of ReportInfo under this
    * name. The EI first phase stores nothing here.
    */
   public static final String ITRNAME_REPORT_OBJECTS = "autoUpdateReportObjects";
   /**
    * Report type arguments are compared with these values ignoring case. Any other value makes the
    * SQL builders throw IllegalArgumentException.
    */
   public static final String RPTTYPE_REGULAR_REPORTS = "rptTypeRegular";
   public static final String RPTTYPE_EIANALYTIC_REPORTS = "rptTypeEIAnalytic";
   public static final String RPTTYPE_EITHRESHOLD_REPORTS = "rptTypeEIThreshold";
   // parameters passed by the job
   public static final String REPORT_ID = "reportId";

   // the name in inter-task results used to retrieve a workspace info object for the reports to be processed, used in
   // places where the GetReportAutoUpdateNewObjectsTask instance needs to communicate with sub-instances
   private static final String ITRNAME_WSINFO_OBJECT = "wsInfoObject";

   // column names in the db query result
   private static final String COL_ID = "id";
   /**
    * Each name must match a column or alias in the select lists, because the handlers read columns
    * by name, not by position.
    */
   private static final String COL_STATUS = "status";
   private static final String COL_ATYPE = "atype";
   private static final String COL_DATASELECTIONID = "dataselectionid";
   private static final String COL_COUNTER = "counter";
   private static final String COL_PREVIOUSINSTANCEID = "previousinstanceid";
   private static final String COL_NAME = "name";
   private static final String COL_AUTHOR = "author";
   private static final String COL_RUNDATE = "rundate";

   // the type of report for which to retrieve objects
   private String _reportType;
   // the ID of a report for which to retrieve information, should be null if all auto-update reports should be
   // retrieved
   private String _reportId;
   // if true then this instance is getting metadata records for EI analysis reports, this also means that it is doing
   // a two-query process to get the "right" records
   private boolean _doingTwoPhaseEIQuery = false;
   // the EI analysis reports get the underlying workspace data and the chain records as 2 separate queries, this
   // indicates that we are processing the first query
   private boolean _eiFirstQuery;


   /**
    * Constructor for this task.  Pass job-level parameters through to the task if they won't be available as standard
    * properties.
    * 
    * @param owningJob The job that owns this task.
    * @param reportType String type of report for which to retrieve objects.
    * @param reportId String unique identifier for the report of interest, or null to retrieve all auto-update
    *        reports.
    */
   public GetReportAutoUpdateNewObjectsTask(JobInterface owningJob, String reportType, String reportId) {
      super(owningJob, 3);

      _reportType = reportType;
      _reportId = reportId;
   }

   /**
    * Constructor for this task.  Pass job-level parameters through to the task if they won't be available as standard
    * properties.  This constructor is for use by EI analysis processing when multiple queries are needed to retrieve
    * the full data set.
    * 
    * @param owningJob The job that owns this task.
    * @param reportType String type of report for which to retrieve objects.
    * @param reportId String unique identifier for the report of interest, or null to retrieve all auto-update
    *        reports.
    * @param eiFirstQuery If <code>true</code> then the current query phase is to get workspace base information.  In
    *        this phase it is assumed that the items to be retrieved are EI analysis items.  If <code>false</code> then
    *        the current query phase is to get metadata analysis information (primarily run counter information).
    */
   public GetReportAutoUpdateNewObjectsTask(JobInterface owningJob, String reportType, String reportId,
         boolean eiFirstQuery) {
      super(owningJob, 3);

      _reportType = reportType;
      _reportId = reportId;
      // Only this constructor turns on the two-phase mode. _eiFirstQuery then picks which of the
      // two queries and handlers this instance runs.
      _doingTwoPhaseEIQuery = true;
      _eiFirstQuery = eiFirstQuery;
   }

   /**
    * @see com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql#getSql()
    */
   @Override
   public String getSql() {
      String query;

      // There are three modes: one joined query, or the first or second EI phase chosen by
      // _eiFirstQuery.
      if (!_doingTwoPhaseEIQuery) {
         query = getCurrentAnalysisOnlySql();
      } else {
         if (_eiFirstQuery) {
            query = getEIFirstPhaseSql();
         } else {
            query = getEISecondPhaseSql();
         }
      }
      return query;
   }

   /**
    * @see com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql#handleResultSet(java.sql.ResultSet)
    */
   @Override
   public void handleResultSet(ResultSet rs) {
      // Each handler catches its own exceptions. The first-phase one logs and swallows them; the
      // other two rethrow them wrapped so the task fails, and the job logs the failure.
      if (!_doingTwoPhaseEIQuery) {
         handleCurrentAnalysisOnlyResultSet(rs);
      } else {
         if (_eiFirstQuery) {
            handleEIFirstPhaseResultSet(rs);
         } else {
            handleEISecondPhaseResultSet(rs);
         }
      }
   }

   /**
    * Retrieves the query SQL to use to retrieve reports together with their current analysis record.
    * @return <code>String</code> query.
    */
   private String getCurrentAnalysisOnlySql() {
      if (_reportType == null) {
         throw new IllegalArgumentException("Must have reportType");
      }
      StringBuffer query = new StringBuffer();
      // Regular reports take their run date from the analysis row's mod_date. EI reports in this
      // path take it from the workspace rundate column instead.
      if (_reportType.equalsIgnoreCase(RPTTYPE_REGULAR_REPORTS)) {
         query.append("select an.id, an.status, an.atype, an.dataselectionid, an.counter, an.previousinstanceid, ");
         query.append("ws.name, ws.author, an.mod_date as rundate ");
         query.append("from ");
         query.append(Configuration.USERDL_SCHEMA.getValue());
         query.append(".analysis an, ");
         query.append(Configuration.USERDL_SCHEMA.getValue());
         query.append(".report_workspace ws ");
         query.append("where an.id = ws.analid ");
      } else if (_reportType.equalsIgnoreCase(RPTTYPE_EIANALYTIC_REPORTS) ||
            _reportType.equalsIgnoreCase(RPTTYPE_EITHRESHOLD_REPORTS)) {
         // Only the two EI types reach here. Threshold is the default and is replaced for analytic
         // reports.
         String analysisType = EIType.THRESHOLD.getMetadataName();
         if (_reportType.equalsIgnoreCase(RPTTYPE_EIANALYTIC_REPORTS)) {
            analysisType = EIType.ANALYTICAL.getMetadataName();
         }
         query.append("select an.id, an.status, an.atype, an.dataselectionid, an.counter, an.previousinstanceid, ");
         query.append("ws.name, ws.author, ws.rundate ");
         query.append("from ");
         query.append(Configuration.USERDL_SCHEMA.getValue());
         query.append(".analysis an, ");
         query.append(Configuration.USERDL_SCHEMA.getValue());
         query.append(".ei_workspace ws ");
         query.append("where an.id = ws.analid ");
         query.append("and an.atype = '");
         query.append(analysisType);
         query.append("' ");
      } else {
         throw new IllegalArgumentException("Unknown report type: [" + _reportType + "]");
      }
      // Adds either the report's id chain or the auto-update filter, followed by the descending id
      // order.
      appendBoilerplateQuery(query);

      String querySql = query.toString();
      return querySql;
   }

   /**
    * Interprets the results of the query and inserts objects into inter-task results for other tasks to retrieve.
    * 
    * @param rs
    */
   private void handleCurrentAnalysisOnlyResultSet(ResultSet rs) {
      try {
         List<ReportInfo> reportInfos = new ArrayList<ReportInfo>();
         while (rs.next()) {
            String id = QueueUtil.getStringColumnValue(rs, COL_ID);
            String status = QueueUtil.getStringColumnValue(rs, COL_STATUS);
            String analysisType = QueueUtil.getStringColumnValue(rs, COL_ATYPE);
            String dataSelectionId = QueueUtil.getStringColumnValue(rs, COL_DATASELECTIONID);
            // getInt yields 0 when the counter column is SQL NULL.
            int counter = rs.getInt(COL_COUNTER);
            String previousInstanceId = QueueUtil.getStringColumnValue(rs, COL_PREVIOUSINSTANCEID);
            String name = QueueUtil.getStringColumnValue(rs, COL_NAME);
            String author = QueueUtil.getStringColumnValue(rs, COL_AUTHOR);
            Date runDate = QueueUtil.getDateColumnValue(rs, COL_RUNDATE);

            ReportInfo reportInfo = new ReportInfo(id, status, analysisType, dataSelectionId, counter,
                  previousInstanceId, name, author, runDate);
            reportInfos.add(reportInfo);
         }

         // An empty result still inserts an empty list. The list is missing only when reading a
         // row throws.
         insertInterTaskResult(ITRNAME_REPORT_OBJECTS, reportInfos);
      } catch (Exception e) {
         throw new RuntimeException("Failed to handle retrieval of current analysis record only auto-update reports", e);
      }
   }

   /**
    * Retrieves the query SQL to use to retrieve EI analysis workspace information.
    * @return <code>String</code> query.
    */
   private String getEIFirstPhaseSql() {
      if (_reportType == null) {
         throw new IllegalArgumentException("Must have reportType");
      }
      StringBuffer query = new StringBuffer();
      if (!_reportType.equalsIgnoreCase(RPTTYPE_EIANALYTIC_REPORTS) &&
            !_reportType.equalsIgnoreCase(RPTTYPE_EITHRESHOLD_REPORTS)) {
         throw new IllegalArgumentException("Unknown EI report type: [" + _reportType + "]");
      }

      String analysisType = EIType.THRESHOLD.getMetadataName();
      if (_reportType.equalsIgnoreCase(RPTTYPE_EIANALYTIC_REPORTS)) {
         analysisType = EIType.ANALYTICAL.getMetadataName();
      }
      query.append("select an.id, ws.name, ws.author, an.mod_date as rundate ");
      query.append("from ");
      query.append(Configuration.USERDL_SCHEMA.getValue());
      query.append(".analysis an, ");
      query.append(Configuration.USERDL_SCHEMA.getValue());
      query.append(".ei_workspace ws ");
      query.append("where an.id = ws.analid ");
      query.append("and an.atype = '");
      query.append(analysisType);
      query.append("' ");

      appendBoilerplateQuery(query);

      String querySql = query.toString();
      return querySql;
   }

   /**
    * Interprets the results of the query and inserts objects into inter-task results for other tasks to retrieve.
    * 
    * @param rs
    */
   private void handleEIFirstPhaseResultSet(ResultSet rs) {
      try {
         // Only the first row is used, which under the descending id order is the matching
         // analysis with the largest id. An empty result throws, which is caught and logged, so no
         // workspace info is inserted.
         if (!rs.next()) {
            throw new IllegalStateException("Failed to retrieve workspace record for EI analysis");
         }
         String id = QueueUtil.getStringColumnValue(rs, COL_ID);
         String name = QueueUtil.getStringColumnValue(rs, COL_NAME);
         String author = QueueUtil.getStringColumnValue(rs, COL_AUTHOR);
         Date runDate = QueueUtil.getDateColumnValue(rs, COL_RUNDATE);
         EIWorkspaceInfo wsInfo = new EIWorkspaceInfo(id, name, author, runDate);
         insertInterTaskResult(ITRNAME_WSINFO_OBJECT, wsInfo);
      } catch (Exception e) {
         _logger.error("Failed to handle retrieval of EI first-phase auto-update reports");
      }
   }

   /**
    * Retrieves the query SQL to use to retrieve EI analysis metadata records.
    * @return <code>String</code> query.
    */
   private String getEISecondPhaseSql() {
      if (_reportType == null) {
         throw new IllegalArgumentException("Must have reportType");
      }
      StringBuffer query = new StringBuffer();
      if (_reportType.equalsIgnoreCase(RPTTYPE_EIANALYTIC_REPORTS) ||
            _reportType.equalsIgnoreCase(RPTTYPE_EITHRESHOLD_REPORTS)) {
         String analysisType = EIType.THRESHOLD.getMetadataName();
         if (_reportType.equalsIgnoreCase(RPTTYPE_EIANALYTIC_REPORTS)) {
            analysisType = EIType.ANALYTICAL.getMetadataName();
         }
         // No workspace table is joined here. Name and author come from the workspace info stored
         // by the first phase.
         query.append("select an.id, an.status, an.atype, an.dataselectionid, an.counter, an.previousinstanceid, an.mod_date as rundate ");
         query.append("from ");
         query.append(Configuration.USERDL_SCHEMA.getValue());
         query.append(".analysis an ");
         query.append("where an.atype = '");
         query.append(analysisType);
         query.append("' ");
      } else {
         throw new IllegalArgumentException("Unknown report type: [" + _reportType + "]");
      }
      appendBoilerplateQuery(query);

      String querySql = query.toString();
      return querySql;
   }

   /**
    * Retrieves report analysis metadata for reports and inserts objects into inter-task results for other tasks to
    * retrieve.
    * 
    * @param rs
    */
   private void handleEISecondPhaseResultSet(ResultSet rs) {
      try {
         // get the queued workspace information first, so if it isn't there we know it immediately
         EIWorkspaceInfo wsItem = (EIWorkspaceInfo) getInterTaskResult(ITRNAME_WSINFO_OBJECT);
         if (wsItem == null) {
            throw new IllegalStateException("Failed to find EIWorkspaceInfo object for EI analysis");
         }

         // now read the db query parts
         List<ReportInfo> reportInfos = new ArrayList<ReportInfo>();
         while (rs.next()) {
            String id = QueueUtil.getStringColumnValue(rs, COL_ID);
            String status = QueueUtil.getStringColumnValue(rs, COL_STATUS);
            String analysisType = QueueUtil.getStringColumnValue(rs, COL_ATYPE);
            String dataSelectionId = QueueUtil.getStringColumnValue(rs, COL_DATASELECTIONID);
            int counter = rs.getInt(COL_COUNTER);
            String previousInstanceId = QueueUtil.getStringColumnValue(rs, COL_PREVIOUSINSTANCEID);
            Date runDate = QueueUtil.getDateColumnValue(rs, COL_RUNDATE);

            // Every row gets the same name and author, taken from the single first-phase workspace
            // record. The run date comes from each analysis row.
            ReportInfo reportInfo = new ReportInfo(id, status, analysisType, dataSelectionId, counter,
                  previousInstanceId, wsItem._name, wsItem._author, runDate);
            reportInfos.add(reportInfo);
         }

         insertInterTaskResult(ITRNAME_REPORT_OBJECTS, reportInfos);
      } catch (Exception e) {
         throw new RuntimeException("Failed to handle retrieval of EI second-phase auto-update reports", e);
      }
   }

   /**
    * Appends elements of the query string that are common across all possible results.
    * 
    * @param query <code>StringBuffer</code> containing query information.
    */
   private void appendBoilerplateQuery(StringBuffer query) {
      // With a report id, the filter is the ancestor id chain rather than the report id itself.
      // Without one, only analyses whose auto_update is 'C' are selected.
      if (_reportId != null) {
         // if we have a reportId then an ancestor ID chain for the report is expected in inter-task results
         List<String> analysisIdChain = null;
         try {
            // The chain is expected to be a List of String ids. A lookup failure is rethrown
            // unchecked, which ends SQL building.
            analysisIdChain = (List) getInterTaskResult("analysisIdChain");
         } catch (Exception e) {
            throw new RuntimeException("Failed to find ancestor ID chain in inter-task results", e);
         }
         // Example: chain ["a3", "a2", "a1"] gives "and an.id in ('a3', 'a2', 'a1')", with a comma
         // only between entries.
         query.append("and an.id in (");
         int idCount = analysisIdChain.size();
         for (int idIdx = 0; idIdx < idCount; idIdx++) {
            String id = analysisIdChain.get(idIdx);
            query.append("'");
            // single quotes are doubled so the id stays inside the literal
            query.append(id != null ? id.replace("'", "''") : id);
            query.append("'");
            if (idIdx < idCount - 1) {
               query.append(", ");
            }
         }
         query.append(")");
      } else {
         query.append("and an.auto_update = 'C' ");
      }
      // The leading space separates the order clause from the closing parenthesis of the in list.
      query.append(" order by an.id desc");
   }

   /**
    * Inner class used to hold EI workspace information during processing.
    */
   private class EIWorkspaceInfo {
      String _id, _name, _author;
      Date _runDate;

      EIWorkspaceInfo(String id, String name, String author, Date runDate) {
         _id = id;
         _name = name;
         _author = author;
         _runDate = runDate;
      }
   }
}
