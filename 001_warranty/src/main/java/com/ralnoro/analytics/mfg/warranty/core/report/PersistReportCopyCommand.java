package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queue.jct.FetchJobIdForSpecificJobParametersTask;
import com.ralnoro.analytics.mfg.queue.jobmgmt.UpdateJobControlTableRecordSubjectIdTask;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisDefinitionTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.ei.FetchEIWorkspaceRecordAndItsAnalysisTask;
import com.ralnoro.analytics.mfg.warranty.core.ei.UpdateEIWorkspaceAndPersistCopiedAnalysisTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaGatherIdentityPrivilegesForSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.queue.NotifyBatchTimeCopyReportEventTask;
import com.ralnoro.analytics.mfg.warranty.core.security.TaskUpdateObjectPrivsForAllIdentities;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.util.ArrayList;
import java.util.List;

/**
 * Chains together the tasks necessary to persist a copy of an existing report or EI workspace record.
 *<br>
 * Job control table records are only fetched and updated when
 * itrIsAutoUpdateCreateNewReport holds.
 *<br>
 */
public class PersistReportCopyCommand extends BaseCommand {

    /**
     * Built once in the constructor and returned unchanged by preprocess(), so every run of this
     * command uses the same chain.
     */
    private List<TaskInterface> _tasks = null;


    /**
     * Creates a single command that will persist a copy of the supplied report.
     * @param si Context for security
     * @param sourceReportId Report to copy
     * @param owningUserName The user to assign owning rights to
     * @param wsFlag The type of filter being replicated
     */
    public PersistReportCopyCommand(SessionInfo si, final ID sourceReportId, final String owningUserName, WorkspaceFlag wsFlag) {
        // Callers cast the value returned by execute() to the ID of the new report.
        super(si, false, true, "copiedReportId");
        // No analysis id or subject type is passed, so this always builds the interactive, non-EI
        // chain. The analysis id is looked up from the report id, and the job control lookup is
        // given a null analysis id.
        _tasks = createTasks(si, null, null, sourceReportId, wsFlag, false, owningUserName);
    }

    /**
     *  Factory method that contains logic for awareness of Ei scenarios.
     * @param si Context for security
     * @param analysisId analysis whose report is copied in batch processing
     * @param subjectType subject type, used to detect EI reports
     * @param sourceReportId report to copy
     * @param wsFlag the type of filter being replicated
     * @param forBatchProcessing whether the copy is made during batch processing
     * @param owningUserName the user to assign owning rights to
     * @return the tasks that make the copy
     */
    public static List<TaskInterface> createTasks(SessionInfo si, ID analysisId, String subjectType, ID sourceReportId, WorkspaceFlag wsFlag, boolean forBatchProcessing, String owningUserName){

        List<TaskInterface> tasks = new ArrayList<TaskInterface>();

        //check if it's an EI Report
        boolean isEIReport = false;

        // A null subject type, or one that maps to no EI type, is treated as a plain report.
        if (subjectType != null
                && EIType.getSWASpecificSortaLikeAdHocAnalysesEITypeFromMetaName(subjectType) != null)
        {
            isEIReport = true;
        }

        //Batch processing starts from the analysis id, otherwise from the report id

        if(forBatchProcessing){
            FetchReportIdForAnalysisIdTask getReportIdTask = new FetchReportIdForAnalysisIdTask(null, analysisId,subjectType);
            // Exactly one id lookup is added. Batch runs know the analysis and need its report;
            // interactive copies know the report and need its analysis.
            tasks.add(getReportIdTask);

        } else {
            FetchAnalysisIdForReportIdTask getAnalysisIdTask = new FetchAnalysisIdForReportIdTask(null, sourceReportId,subjectType);
            tasks.add(getAnalysisIdTask);
        }


        //fetch Source Report/EI record Task
        if(isEIReport){
            FetchEIWorkspaceRecordAndItsAnalysisTask fetchEIAnalysisTask = new FetchEIWorkspaceRecordAndItsAnalysisTask(si, sourceReportId);
            tasks.add(fetchEIAnalysisTask);
        } else {
            FetchReportTask fetchSourceReportTask = new FetchReportTask(si, sourceReportId);
            tasks.add(fetchSourceReportTask);
        }

        //Fetch associated JobId (If Any) for runcontext Task {{WsID}{ia.name=warrantyAnalysis ia.qname=warrantyAnalysis.AnalyticRunJob for EI }}
        FetchJobIdForSpecificJobParametersTask fetchJobIdTask = new FetchJobIdForSpecificJobParametersTask(null
                , Configuration.PARMSL_SCHEMA.getValue()
                , analysisId == null ? null : analysisId.getInternalRep()
                , "warrantyAnalysis"
                , "warrantyAnalysis." + (isEIReport ? "AnalyticRunJob" : "BatchReportRefreshJob")
                , "MARTREFRESH"
                , false);
        // This task and the subject id update share one run condition, so a job control record is
        // only looked up when it may later be updated. The qualified job name is AnalyticRunJob
        // for EI and BatchReportRefreshJob for reports, the latter matching the name refreshReport
        // checks for.
        fetchJobIdTask.setTaskRunConditionName("itrIsAutoUpdateCreateNewReport");
        tasks.add(fetchJobIdTask);

        //Copy the Analysis Definition Task
        CopyAnalysisDefinitionTask copyAnalDefTask = new CopyAnalysisDefinitionTask(si, null, wsFlag, forBatchProcessing);
        // Must stay after the fetch tasks, since it is constructed without the source it copies.
        tasks.add(copyAnalDefTask);

        //persist newly copied entity task
        PersistReportCopyAbstractBaseAbstractTask persistCopiedInfoTask = null;

        // EI copies update the workspace record instead of persisting a new report; both tasks
        // share one base type, so the chain treats them alike.
        if(isEIReport){
            persistCopiedInfoTask = new UpdateEIWorkspaceAndPersistCopiedAnalysisTask(si);
        } else {
            persistCopiedInfoTask = new PersistReportCopyTask(si);
        }


        tasks.add(persistCopiedInfoTask);


        // Results are copied only when the configuration asks for it and stub-out mode is off.
        if (Configuration.COPY_RESULTS_WITH_NODE_DEFINITIONS.getBooleanValue() && !Configuration.isStubOutModeEnabled())
        {
            // Copy the analysis results
            CopyAnalysisResultTask copyAnalResultTask = new CopyAnalysisResultTask(si);
            tasks.add(copyAnalResultTask);
        }


        // Need to propagate privileges to new copy for Reports Only
        if (!isEIReport) {
            // Order matters here. Privileges are gathered from the source report before the new
            // smart object exists, then applied to the new object together with the owning user.
            // EI copies skip all three tasks.
            TaskMetaGatherIdentityPrivilegesForSmartObject getPrivsForPreviousSmartObject = new TaskMetaGatherIdentityPrivilegesForSmartObject(null
                    , "WarrantyAnalyticReportDefinition" , null
                    , sourceReportId != null ? sourceReportId.getInternalRep() : null
            );
            tasks.add(getPrivsForPreviousSmartObject);

            // First create the content smart object for the copy
            TaskMetaCreateContentSmartObject taskSmartObject = new TaskMetaCreateContentSmartObject(null
                    , "WarrantyAnalyticReportDefinition" , null
                    , null
                    , null, null);
            tasks.add(taskSmartObject);

            // Secondly, assign those privs and assign the owning Usr
            TaskUpdateObjectPrivsForAllIdentities updatePrivsForNewSmartObject = new TaskUpdateObjectPrivsForAllIdentities(null
                    , "WarrantyAnalyticReportDefinition" , null
                    , null , null
                    ,null
                    , owningUserName
                    , false
                    , true
            );
            tasks.add(updatePrivsForNewSmartObject);
        }


        //Set the newly copied analysis id as subject id of the job control table record.
        UpdateJobControlTableRecordSubjectIdTask updateJctSubjectIdTask = new UpdateJobControlTableRecordSubjectIdTask(null, Configuration.PARMSL_SCHEMA.getValue(), null, null, "itrNewlyCopiedAnalysisId");
        // Must stay after the copy tasks, because the new subject id is taken from
        // itrNewlyCopiedAnalysisId.
        updateJctSubjectIdTask.setTaskRunConditionName("itrIsAutoUpdateCreateNewReport");
        tasks.add(updateJctSubjectIdTask);

        // Interactive report copies raise no batch-time notification here; EI copies always do.
        if(forBatchProcessing || isEIReport) {
            // Notify about the newly copied report
            NotifyBatchTimeCopyReportEventTask newCopyInBatchReportNotifyTask = new NotifyBatchTimeCopyReportEventTask(si, isEIReport);

            tasks.add(newCopyInBatchReportNotifyTask);
        }

        return tasks;
    }



    @Override
    protected List<TaskInterface> preprocess() throws WarrantyException {
        // Returns the chain built in the constructor; no work happens until the base command runs
        // it.
        return _tasks;
    }



}
