/*
 * Builds a PublicReportDetailsInformation for a project workspace, a report workspace or an
 * Emerging Issues alert by queuing a chain of tasks that share state through the outer command's
 * fields. The constructor used decides the chain in preprocess: a fetch task fills the name,
 * description, owner and analysis ID, a read task loads the Analysis and picks the number format,
 * and TaskLoadReportDetails always runs last to assemble the details. For threshold and analytical
 * alerts, two lookup tasks are queued first, and FetchEIWSAnalysisDetails then reads the report ID
 * from the inter-task result "itrReportIdForAnalysisId". Because each task reads fields that
 * earlier tasks wrote, the task order built in preprocess must be kept. postprocess returns the
 * assembled details.
 */
package com.ralnoro.analytics.mfg.warranty.core.export;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.ei.FetchEIAnalysisTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.queue.TaskFindSuccessorAnalysisIds;
import com.ralnoro.analytics.mfg.warranty.core.report.FetchReportIdForAnalysisIdTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ReportGroupType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SimpleDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.CombinedDataSelectionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.DataSelectionDetails;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.PublicReportDetailsInformation;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.SimpleDataSelectionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.SubsettingDataSelectionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.servlet.tbeans.models.TreeNode;
import com.ralnoro.servlet.tbeans.models.TreeTableNode;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Queue command whose inner tasks write into these fields in sequence; postprocess only hands back
 * the final details object.
 */
public class GetReportDetailsCommand extends BaseCommand{

    /**
     * Set by the three-argument constructor in the report case, or filled in by
     * FetchEIWSAnalysisDetails in the alert case.
     */
    protected ID reportId;
    /**
     * Only set when the three-argument constructor is called with isReport false; preprocess
     * checks it before reportId.
     */
    protected ID projectNodeId;
    /**
     * These three alert fields are only set by the four-argument constructor, and preprocess
     * requires all of them when neither reportId nor projectNodeId is set.
     */
    protected EIAlertOrganizer alertOrganizer;
    protected EIType eiType;
    protected ID alertKey;
    /**
     * The name, description and owner are written by whichever fetch task ran and are copied into
     * the details by TaskLoadReportDetails.
     */
    protected String reportName;
    protected String reportDescription;
    protected String reportOwner;
    /**
     * Read from column 4 of the fetch query; it stays null for out-of-the-box automated alerts,
     * where no analysis row exists.
     */
    protected ID analysisId;
    /**
     * Loaded by ReadAnalysisTask or ReadEIAnalysisTask; loadReportGraphDetails dereferences it, so
     * it must be non-null by the time TaskLoadReportDetails runs.
     */
    protected Analysis analysis;
    /**
     * Stays null until TaskLoadReportDetails runs; postprocess returns whatever is here.
     */
    protected PublicReportDetailsInformation details = null;
    /**
     * Starts with the default locale and is replaced by the read tasks with the analysis locale;
     * it is used only to format the size in createMainPanelDetails.
     */
    private NumberFormat nf = NumberFormat.getInstance();

    /**
     * isReport decides which ID field receives id; the other stays null, and that null is what
     * steers the branch taken in preprocess.
     */
    public GetReportDetailsCommand(SessionInfo si, ID id, boolean isReport) {
        super(si);
        if (isReport) {
            this.reportId = id;
        }
        else {
            this.projectNodeId = id;
        }
    }

    /**
     * Leaves reportId and projectNodeId null, so preprocess falls through to the alert branch.
     */
    public GetReportDetailsCommand(SessionInfo si, EIAlertOrganizer alertOrganizer, EIType eiType, ID alertKey) {
        super(si);
        this.alertOrganizer = alertOrganizer;
        this.eiType = eiType;
        this.alertKey = alertKey;
    }

    @Override
    protected List<TaskInterface> preprocess() throws WarrantyException {
        List<TaskInterface> tasks = new ArrayList<TaskInterface>();
        if (this.projectNodeId != null) {
            tasks.add(new FetchProjectWorkspaceAnalysisDetails(getSessionInfo()));
            tasks.add(new ReadAnalysisTask(getSessionInfo()));
        }
        else if (this.reportId != null) {
            tasks.add(new FetchReportWorkspaceAnalysisDetails(getSessionInfo()));
            tasks.add(new ReadAnalysisTask(getSessionInfo()));
        }
        else {
            // A missing alert parameter is only detected here, when the task list is built, not at
            // construction time.
            if (this.alertOrganizer != null && this.eiType != null && this.alertKey != null){
                //insert the task to fetch the workspace ID for this alert
                if (this.eiType.equals(EIType.THRESHOLD) || this.eiType.equals(EIType.ANALYTICAL)){
                    //we have an alert key -- find the analysis ID for the successor
                    String analysisId = null;
                    // For a threshold alert the alert key itself is used as the analysis ID; for
                    // an analytical alert the organizer's ID is used instead.
                    if (this.eiType.equals(EIType.THRESHOLD)){
                        analysisId = this.alertKey.getInternalRep();
                    }
                    else {
                        analysisId = this.alertOrganizer.getId().getInternalRep();
                    }

                    // Both lookup tasks receive the EI type's metadata name; only the threshold
                    // and analytical types reach here, so automated alerts skip the successor and
                    // report ID lookups.
                    tasks.add(new TaskFindSuccessorAnalysisIds(null, analysisId, this.eiType.getMetadataName()));
                    tasks.add(new FetchReportIdForAnalysisIdTask(null, null, this.eiType.getMetadataName()));
                }

                // Runs for every EI type, including AUTOMATED, which resolves its report ID inside
                // this task.
                tasks.add(new FetchEIWSAnalysisDetails(getSessionInfo()));

                tasks.add(new ReadEIAnalysisTask(getSessionInfo(), this.reportId, this.eiType.equals(EIType.AUTOMATED)));
            }
            else {
                throw new IllegalArgumentException("Invalid parameter set passed to constructor");
            }
        }

        // Must come last, because it reads the name, description, owner and analysis that the
        // earlier tasks store in the outer fields.
        tasks.add(new TaskLoadReportDetails());
        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        // details is assigned before loading starts, so if loadReportGraphDetails fails part-way,
        // the returned object is only partly filled.
        return this.details;
    }

    /**
     * This task uses the ID for 1)Project Workspace to fetch analysis name, description, owner and ID
     */
    private class FetchProjectWorkspaceAnalysisDetails extends BaseSqlTask {

        /**
         * Fetches the project workspace's name, description, owner and analysis ID (columns 1–4)
         * into the outer fields for ReadAnalysisTask.
         */
        protected FetchProjectWorkspaceAnalysisDetails(SessionInfo si) {
            super(si);
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            Statement stmt = null;

            try {
                stmt = getSQLUtil().executeStatement(dbx, "userdl.select.project.details",
                        new Object[]{GetReportDetailsCommand.this.projectNodeId}, null, null);

                ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    //read the values from the results
                    GetReportDetailsCommand.this.reportName = getSQLUtil().getStringColumnValue(rs, 1);
                    GetReportDetailsCommand.this.reportDescription = getSQLUtil().getStringColumnValue(rs, 2);
                    GetReportDetailsCommand.this.reportOwner = getSQLUtil().getStringColumnValue(rs, 3);
                    GetReportDetailsCommand.this.analysisId = getSQLUtil().getIdColumnValue(rs, 4);
                }
                else {
                    throw new WarrantyException("Failed to find analysis with project node ID = " + GetReportDetailsCommand.this.projectNodeId);
                }
            }
            catch (Exception e) {
                setExecutionError(e);
            }
            finally {
                // The statement is closed here on every path; a failed close is only logged, so it
                // cannot mask the earlier error.
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (Exception e) {
                        _logger.error("Failed to close statement", e);
                    }
                }
            }
            return null;
        }
    }

    /**
     * This task uses the ID for 1)Report Workspace to fetch analysis name, description, owner and ID
     */
    private class FetchReportWorkspaceAnalysisDetails extends BaseSqlTask {

        /**
         * Same shape as the project fetch, but keyed by reportId through the reportWorkspace
         * query.
         */
        protected FetchReportWorkspaceAnalysisDetails(SessionInfo si) {
            super(si);
        }

        /* (non-Javadoc)
         * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask#doExecute(java.sql.Connection)
         */
        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            Statement stmt = null;
            try {
                //fetch the report workspace name, description, owner and analysis ID
                stmt = getSQLUtil().executeStatement(dbx, "userdl.select.reportWorkspace.details",
                        new Object[]{GetReportDetailsCommand.this.reportId}, null, null);
                ResultSet rs = stmt.getResultSet();
                // Unlike the project fetch, a missing row raises no error here: the outer fields
                // keep their previous values (null unless set earlier), and ReadAnalysisTask then
                // runs with that analysisId.
                if (rs.next()) {
                    //read the values from the results
                    GetReportDetailsCommand.this.reportName = getSQLUtil().getStringColumnValue(rs, 1);
                    GetReportDetailsCommand.this.reportDescription = getSQLUtil().getStringColumnValue(rs, 2);
                    GetReportDetailsCommand.this.reportOwner = getSQLUtil().getStringColumnValue(rs, 3);
                    GetReportDetailsCommand.this.analysisId = getSQLUtil().getIdColumnValue(rs, 4);
                }

            }
            catch (Exception e) {
                setExecutionError(e);
            }
            finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (Exception e) {
                        _logger.error("Failed to close statement", e);
                    }
                }
            }
            return null;
        }
    }

    /**
     * This task uses the ID for 1)EI Alert (EI Automated OOTB)
     * 2)EIWS (EI Threshold and EI Analytical)
     */
    private class FetchEIWSAnalysisDetails extends BaseSqlTask {

        /**
         * Resolves the report ID for an alert, then the workspace details; the out-of-the-box
         * automated case has no analysis ID and gets fixed description and owner texts.
         */
        protected FetchEIWSAnalysisDetails(SessionInfo si) {
            super(si);
        }

        /* (non-Javadoc)
         * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask#doExecute(java.sql.Connection)
         */
        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            // Any exception in the three stages below, including the explicit throws, is caught at
            // the end and recorded with setExecutionError.
            Statement stmt = null;

            try {
                //first, find the EIWS reportID for the Threshold and Analytical cases only.
                if (GetReportDetailsCommand.this.eiType.equals(EIType.THRESHOLD) || GetReportDetailsCommand.this.eiType.equals(EIType.ANALYTICAL)) {
                    //fetch the reportId from the task queue
                    GetReportDetailsCommand.this.reportId = (ID) getInterTaskResult("itrReportIdForAnalysisId");
                }

                //else --we have a match for Automated OOTB --get the reportId
                else if (GetReportDetailsCommand.this.eiType.equals(EIType.AUTOMATED)) {
                    //for EI Automated OOTB, find the workspace ID from the alert organizer ID
                    Integer idNum = new Integer(GetReportDetailsCommand.this.alertOrganizer.getId().getInternalRep());
                    // The organizer's internal representation is parsed with new Integer, so a
                    // non-numeric value throws NumberFormatException, which the catch records.
                    stmt = getSQLUtil().executeStatement(dbx, "parmsl.workspaceIdFromAlertOrganizer.automated",
                            new Object[]{idNum}, null, null);

                    ResultSet rs = stmt.getResultSet();
                    if (rs.next()) {
                        //read the values from the results
                        GetReportDetailsCommand.this.reportId = getSQLUtil().getIdColumnValue(rs, 1);
                    }
                    // Closing the statement and nulling it here lets stmt be reused by the next
                    // query, and keeps the finally block from closing it a second time.
                    getSQLUtil().closeStatement(stmt);
                    stmt = null;
                }

                //Now that we have fetched reportId, we can get analysis ID, report owner and report description
                if (GetReportDetailsCommand.this.reportId == null) {
                    //If we get null, maybe it is the OOTB automated case.  In this case, we cannot get the Analysis ID as it is null
                    //Thus, bypass the query that tries to get Analysis ID, and get reportName, desc and owner.
                    if (GetReportDetailsCommand.this.eiType.equals(EIType.AUTOMATED)) {
                        //if we have a match.... -- get the reportName
                        Integer idNum = new Integer(GetReportDetailsCommand.this.alertOrganizer.getId().getInternalRep());
                        // Reached only when no workspace row was found for an automated organizer;
                        // the out-of-the-box name is looked up by the same integer organizer ID.
                        stmt = getSQLUtil().executeStatement(dbx, "parmsl.detailsFromOOTBAutomated.name",
                                new Object[]{idNum}, null, null);

                        ResultSet rs = stmt.getResultSet();
                        if (rs.next()) {
                            //read the values from the results
                            GetReportDetailsCommand.this.reportName = getSQLUtil().getStringColumnValue(rs, 1);
                            //since for OOTB automated:  owner, desc are known, but we lack analysis ID to proceed to the usual route.
                            GetReportDetailsCommand.this.reportDescription = RB.getStringResource("EmergingIssuesAutomatedOutOfTheBox.defaultAutomated.label.txt"); //this case is always OOTB automated, so we can just say DEFAULT
                            // Both texts come from the resource bundle instead of the database,
                            // because this case has no workspace row to read them from.
                            GetReportDetailsCommand.this.reportOwner = RB.getStringResource("EmergingIssuesAutomatedOutOfTheBox.notApplicable.label.txt");
                            GetReportDetailsCommand.this.analysisId = null; //for OOTB automated, analysis ID remains null.
                        }
                    }
                    else {
                        // For threshold and analytical alerts, a null report ID from the
                        // inter-task result ends up here, and the exception is recorded by the
                        // catch below.
                        throw new IllegalArgumentException("Found null analysis ID value. Make sure the EI Automated run group data is configured properly. Alert ID = " + GetReportDetailsCommand.this.alertKey.getInternalRep());
                    }
                }
                else {
                    // With a report ID known, the EI workspace query fills all four fields the
                    // same way the other fetch tasks do.
                    stmt = getSQLUtil().executeStatement(dbx, "userdl.select.eiWorkspace.details",
                            new Object[]{GetReportDetailsCommand.this.reportId}, null, null);

                    //get the analysis ID and its name from the EIWS found for the report ID
                    ResultSet rs = stmt.getResultSet();
                    if (rs.next()) {
                        //read the values from the results
                        GetReportDetailsCommand.this.reportName = getSQLUtil().getStringColumnValue(rs, 1);
                        GetReportDetailsCommand.this.reportDescription = getSQLUtil().getStringColumnValue(rs, 2);
                        GetReportDetailsCommand.this.reportOwner = getSQLUtil().getStringColumnValue(rs, 3);
                        GetReportDetailsCommand.this.analysisId = getSQLUtil().getIdColumnValue(rs, 4);

                        // Only the automated path republishes the report ID under
                        // "itrReportIdForAnalysisId", because the threshold and analytical paths
                        // took it from that key in the first place.
                        if (!GetReportDetailsCommand.this.eiType.equals(EIType.THRESHOLD) && !GetReportDetailsCommand.this.eiType.equals(EIType.ANALYTICAL)) {
                            //publish the reportID for later tasks, only for the EI Automated case
                            insertInterTaskResult("itrReportIdForAnalysisId", GetReportDetailsCommand.this.reportId);
                        }
                    }
                    else {
                        // A report ID with no matching EI workspace row is treated as a broken
                        // state and recorded through the catch.
                        throw new IllegalStateException("Failed to find an Emerging Issues analysis for report ID ["
                                + GetReportDetailsCommand.this.reportId + "]");
                    }
                }
            }
            catch (Exception e) {
                setExecutionError(e);
            }
            finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (Exception e) {
                        _logger.error("Failed to close statement", e);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Loads the full analysis for analysisId and switches the number formatter to that analysis's
     * locale.
     */
    private class ReadAnalysisTask extends BaseSqlTask {

        protected ReadAnalysisTask(SessionInfo si) {
            super(si);
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            // MetadataCache.isCachingActive() is passed through so the reader follows the current
            // cache setting.
            AnalysisReader analReader = new AnalysisReader(getSQLUtil(), dbx);
            GetReportDetailsCommand.this.analysis = analReader.readAnalysis(
                    GetReportDetailsCommand.this.analysisId, MetadataCache.isCachingActive());
            // This line assumes readAnalysis returned a non-null analysis.
            GetReportDetailsCommand.this.nf = NumberFormat.getInstance(GetReportDetailsCommand.this.analysis.getLocale());
            return null;
        }
    }

    private class ReadEIAnalysisTask extends FetchEIAnalysisTask {
        public ReadEIAnalysisTask(SessionInfo si, ID eiId, boolean isEIAutomated) {
            super(si, eiId, isEIAutomated);
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            // The superclass result is cast to EIAnalysis before being stored, so a non-EI result
            // would throw ClassCastException here.
            GetReportDetailsCommand.this.analysis = (EIAnalysis) super.doExecute(dbx);
            if (GetReportDetailsCommand.this.analysis ==  null) {
                if (_isEIAutomated) {
                    Statement stmt = null;
                    String warrantyType = null;
                    String warrantyTypeLabel = null;
                    try {
                        //fetch the warranty type
                        Integer idNum = new Integer(GetReportDetailsCommand.this.alertOrganizer.getId().getInternalRep());
                        stmt = getSQLUtil().executeStatement(dbx, "parmsl.detailsFromOOTBAutomated.warrantyType",
                                new Object[]{idNum}, null, null);

                        ResultSet rs = stmt.getResultSet();
                        if (rs.next()) {
                            //read the values from the results
                            warrantyType = getSQLUtil().getStringColumnValue(rs, 1);
                            warrantyTypeLabel = getSQLUtil().getStringColumnValue(rs, 2);
                        }
                    }
                    catch (SQLException e) {
                        // SQL failures are wrapped as a WarrantyException with SQL_ERROR and
                        // thrown; unlike the fetch tasks, this task does not record them with
                        // setExecutionError.
                        throw new WarrantyException(ErrorCode.SQL_ERROR,
                                "Failed to retrieve EI Automated warranty type", e);
                    }
                    finally {
                        getSQLUtil().closeStatement(stmt);
                    }

                    GetReportDetailsCommand.this.analysis = new EIAnalysis();
                    GetReportDetailsCommand.this.analysis.setName(GetReportDetailsCommand.this.reportName);
                    GetReportDetailsCommand.this.analysis.setAnalysisType(new AnalysisType(EIType.AUTOMATED.getMetadataName(),
                            EIType.AUTOMATED.getLabel(), ReportGroupType.EMERGINGISSUES, 0, Collections.EMPTY_LIST));
                    GetReportDetailsCommand.this.analysis.setStatus(AnalysisStatus.READY);
                    GetReportDetailsCommand.this.analysis.setLocale(Locale.getDefault());
                    GetReportDetailsCommand.this.analysis.setWarrantyType(new WarrantyType(warrantyType, warrantyTypeLabel));
                }
                else {
                    // For non-automated alerts a missing analysis is fatal, and this exception
                    // propagates out of doExecute.
                    throw new IllegalArgumentException("Failed to fetch analysis for ID = " + _eiId);
                }
            }
            Locale locale = null;
            if (GetReportDetailsCommand.this.analysis != null && GetReportDetailsCommand.this.analysis.getLocale() != null) {
                locale = GetReportDetailsCommand.this.analysis.getLocale();
            }
            else {
                locale = getSessionInfo().getLocale();
            }
            GetReportDetailsCommand.this.nf = NumberFormat.getInstance(locale);
            // The analysis is also returned as the task result, as the superclass result was, in
            // addition to being stored in the outer field.
            return GetReportDetailsCommand.this.analysis;
        }
    }

    /**
     * Pure Java task with no database connection; any failure during assembly is recorded through
     * setExecutionError.
     */
    private class TaskLoadReportDetails extends TaskJava {
        public TaskLoadReportDetails() {
            super(null);
        }

        public void execute() throws QueuingException {
            try {
                GetReportDetailsCommand.this.details = new PublicReportDetailsInformation();
                loadReportGraphDetails(GetReportDetailsCommand.this.reportName,
                        GetReportDetailsCommand.this.reportDescription,
                        GetReportDetailsCommand.this.reportOwner,
                        GetReportDetailsCommand.this.analysis,
                        GetReportDetailsCommand.this.details);
            }
            catch (Exception e) {
                setExecutionError(e);
            }
        }
    }

    /**
     * Fill in all the details from the previously fetched analysis
     * @param reportName String
     * @param reportDescription String
     * @param reportOwner String
     * @param analysis Analysis
     * @param publicReportsDetailsInformation PublicReportDetailsInformation
     * @throws RemoteException An exception in the case of EJB remote behavior
     * @throws WarrantyException Represents all exceptional behavior
     */
    protected void loadReportGraphDetails(String reportName,
            String reportDescription,
            String reportOwner,
            Analysis analysis,
            PublicReportDetailsInformation publicReportsDetailsInformation)
            throws RemoteException, WarrantyException {

        // The three proxies come from the application singleton. The header fields are set first,
        // then the main, filter and analysis-option panels are filled in that order.
        ReportWorkspaceProxy reportWorkspaceProxy = WarrantyAnalysisApplication.getInstance().getReportWorkspace();
        FilterWorkspaceProxy filterWorkspaceProxy = WarrantyAnalysisApplication.getInstance().getFilterWorkspace();
        AnalysisManagerProxy analysisManagerProxy = WarrantyAnalysisApplication.getInstance().getAnalysisManager();
        publicReportsDetailsInformation.setReportName(reportName);
        publicReportsDetailsInformation.setReportDescription(reportDescription);
        publicReportsDetailsInformation.setReportOwner(reportOwner);

        createMainPanelDetails(publicReportsDetailsInformation, reportWorkspaceProxy, reportName, analysis);

        createFilterPanelDetails(reportWorkspaceProxy, filterWorkspaceProxy,
                analysis, publicReportsDetailsInformation);

        createAnalysisDetailsPanelDetails(reportWorkspaceProxy, filterWorkspaceProxy, analysisManagerProxy,
                analysis, publicReportsDetailsInformation);
    }

    private void createAnalysisDetailsPanelDetails(ReportWorkspaceProxy reportWorkspaceProxy,
            FilterWorkspaceProxy filterWorkspaceProxy,
            AnalysisManagerProxy analysisManagerProxy,
            Analysis analysis, PublicReportDetailsInformation publicReportsDetailsInformation)
            throws RemoteException, WarrantyException {
        // Column headers for the options tree, localized with the analysis locale.
        String[] columnData = { WebUtil.getStringResource("AnalysisDetailResultsPanel.analysisOption.txt", //$NON-NLS-1$
                analysis.getLocale()),
                WebUtil.getStringResource("AnalysisDetailResultsPanel.setting.txt", analysis.getLocale()) }; //$NON-NLS-1$

        TreeTableNode root = new SWATreeTableNode(columnData);

        // The holder receives the analysis's own input fields as members, so the values shown are
        // the current settings of this analysis.
        InputFieldHolder holder = analysisManagerProxy.getAnalysisOptions(analysis);
        holder.setMembers(analysis.getInputFields());
        List groups = holder.getGroups().breadthFirstListing();
        // The first breadth-first entry is dropped, so each remaining group becomes a top-level
        // node; for example, a listing [root, A, B] yields nodes A and B. This requires the
        // listing to be non-empty.
        groups = groups.subList(1, groups.size());
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
            root.add(createNode(holder, null, iter.next()));
        }
        publicReportsDetailsInformation.setAnalysisDetails(root);
    }

    /**
     * Turns an InputField into a two-column leaf of label and current value, or an InputFieldGroup
     * into a one-column node (flagged true) whose children are built recursively from
     * holder.findMembers. Any other value returns null.
     */
    private TreeNode createNode(InputFieldHolder holder, TreeNode parent, Object value) {
        TreeTableNode node = null;
        if (value instanceof InputField) {
            InputField inputFieldValue = (InputField) value;
            String fieldName = inputFieldValue.getLabel();
            String fieldValue = inputFieldValue.getCurrentValueString();
            node = new SWATreeTableNode(
                    new String[] { fieldName, fieldValue });
        }
        if (value instanceof InputFieldGroup) {
            InputFieldGroup group = (InputFieldGroup) value;
            node = new SWATreeTableNode( new String[] { group.getName() }, true);
            List members = holder.findMembers(group.getId());
            if ( !members.isEmpty()) {
                TreeNode children[] = new TreeNode[members.size()];
                for (int i = 0; i < children.length; i++) {
                    children[i] = createNode(holder, node, members.get(i));
                    node.add(children[i]);
                }
            }
        }
        return node;
    }

    private void createFilterPanelDetails(ReportWorkspaceProxy reportWorkspaceProxy,
            FilterWorkspaceProxy filterWorkspaceProxy, Analysis analysis, PublicReportDetailsInformation publicReportsDetailsInformation) 
        throws RemoteException, WarrantyException {
        // A null filter ID leaves the data selection null. The filter type then chooses which
        // selection-info wrapper is built, and other types also leave it null.
        ID filterId = analysis.getDataFilterId();
        DataFilter filter = null;
        DataSelectionDetails dataSelectionDetails = null;
        // The same empty map is passed to each selection-info constructor.
        Map<String, Object> ignoreSessionParamsToSet = new HashMap<String, Object>();
        if (filterId != null) {
            filter = filterWorkspaceProxy.getDataFilter(filterId);
            if(filter.getType().equals(DataFilterType.SIMPLE)) {
                dataSelectionDetails = new DataSelectionDetails(new SimpleDataSelectionInfo(
                            ((SimpleDataFilter) filter), filterWorkspaceProxy,
                            analysis.getLocale(), null, ignoreSessionParamsToSet));
            }
            else if(filter.getType().equals(DataFilterType.COMPLEX)) {
                dataSelectionDetails = new DataSelectionDetails(new CombinedDataSelectionInfo(
                            ((CompositeDataSelection) filter), filterWorkspaceProxy,
                            analysis.getLocale(), null, ignoreSessionParamsToSet));
            }
            else if(filter.getType().equals(DataFilterType.SUBSETTING)) {
                dataSelectionDetails = new DataSelectionDetails(new SubsettingDataSelectionInfo(
                            ((SubsettingDataFilter) filter), analysis.getLocale(), null,
                            ignoreSessionParamsToSet));
            }
        }

        publicReportsDetailsInformation.setDataSelectionDetails(dataSelectionDetails);
    }

    /**
     * Fill in the name, ID, type, status, locale, creation date and size of the analysis
     */
    private void createMainPanelDetails(PublicReportDetailsInformation publicReportsDetailsInformation,
            ReportWorkspaceProxy reportWorkspaceProxy, String reportName, Analysis analysis) throws WarrantyException, RemoteException {

        // The analysis name shown is the report or workspace name passed in, not the analysis
        // object's own name.
        publicReportsDetailsInformation.setAnalysisName(reportName);
        ID analysisId = analysis.getAnalysisId();
        publicReportsDetailsInformation.setAnalysisId(analysisId);
        String analysisType = analysis.getAnalysisType().toString();
        publicReportsDetailsInformation.setAnalysisType(analysisType);
        // The status text uses the analysis locale directly, before the null fallback below is
        // applied.
        String analysisStatus = analysis.getStatus().toString(analysis.getLocale());
        publicReportsDetailsInformation.setAnalysisStatus(analysisStatus);
        
        Locale locale = analysis.getLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        publicReportsDetailsInformation.setAnalysisLocale(locale);
        
        // The date is formatted with the resolved locale, so it still formats when the analysis
        // has no locale.
        String createdDate = TextFormatter.formatDateTimeTimeZone(analysis.getCreatedDate(), locale);
        publicReportsDetailsInformation.setCreatedDate(createdDate);
        double size = AppUtilShared.convertFromBytesToMegabytes(analysis.getSize());
        // The size is converted from bytes to megabytes and formatted with nf, which the read task
        // set to the analysis locale; under Locale.GERMANY, for example, 1.5 prints as "1,5".
        publicReportsDetailsInformation.setAnalysisSize(nf.format(size));
    }
    
}
