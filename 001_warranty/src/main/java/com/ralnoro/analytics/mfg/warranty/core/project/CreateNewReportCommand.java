/*
 * Creates a new report from a copy of an analysis node's analysis, as one queued job of six tasks.
 * The tasks pass data to each other through named inter-task results. The ProjectNode result and
 * the CopyAnalysisDefinitionTask result feed SaveAnalysisNodeAsReportTask. That task then persists
 * the report, builds a context describing the copy, and publishes the SmartObjectInfo list.
 * postprocess turns the first list entry's database key into the new report's ID. The task order
 * in preprocess is therefore required.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisDefinitionTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.SmartObjectInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportWriter;
import com.ralnoro.analytics.mfg.warranty.core.report.UpdateReportCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.TaskUpdateObjectPrivsForAllIdentities;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * This command creates a new {@link Report} from a copy of the {@link Analysis}
 * of the provided {@link AnalysisNode}.
 */
public class CreateNewReportCommand extends BaseCommand
{
    // tasks for the command.
    private FetchAnalysisNodeTask _fecthAnalNodeTask;
    
    /**
     * Built with a null second argument and the report workspace flag. Its inter-task output is an
     * array whose first two slots the save task reads.
     */
    private CopyAnalysisDefinitionTask _copyAnalDefTask;

    private SaveAnalysisNodeAsReportTask _saveAnalAsReportTask;

    /**
     * Registered under the content type "WarrantyAnalyticReportDefinition". It runs after the save
     * task, which publishes a list under this class's name.
     */
    private TaskMetaCreateContentSmartObject _taskSmartObject;
    
    /**
     * Receives the caller's permissions list and shared flag; every other constructor argument is
     * null.
     */
    private TaskUpdateObjectPrivsForAllIdentities _taskUpdateObjectPrivsForAllIdentities;
    
    private UpdateReportCommand.UpdateReportTask _updateReportTask;

    /**
     * Fails with WarrantyException when newReport or autoUpdateType is null, because the save
     * task's constructor checks both before the command is usable.
     */
    public CreateNewReportCommand(final SessionInfo si,
        final ID projectId,
        final ID analNodeId,
        final Report newReport,
        final List permissions,
        final boolean isShared,
        final AutoUpdateType autoUpdateType) throws WarrantyException
    {
        super(si);
        _fecthAnalNodeTask = new FetchAnalysisNodeTask(si, projectId, analNodeId, true);
        
        _copyAnalDefTask = new CopyAnalysisDefinitionTask(si, null, WorkspaceFlag.REPORT_WORKSPACE, false);
        _saveAnalAsReportTask = new SaveAnalysisNodeAsReportTask(si, newReport, autoUpdateType);
        _taskSmartObject = new TaskMetaCreateContentSmartObject(
            null, "WarrantyAnalyticReportDefinition", null, null, null);
        _taskUpdateObjectPrivsForAllIdentities = new TaskUpdateObjectPrivsForAllIdentities(
            null, null, null, null, permissions, null, isShared);
        _updateReportTask = new UpdateReportCommand.UpdateReportTask(si, newReport);
    }
    
    /**
     * The order of adds is the execution contract. Fetch and copy must come before the save step,
     * and the save step must come before the smart-object, privilege and report-update tasks. Most
     * fields are nulled after use, so a second call would add nulls.
     */
    protected List preprocess() throws WarrantyException
    {
        // create list of tasks for this command
        ArrayList tasks = new ArrayList();
        tasks.add(_fecthAnalNodeTask);
        _fecthAnalNodeTask = null;
        tasks.add(_copyAnalDefTask);
        _copyAnalDefTask = null;
        // This field alone is kept after preprocess, because getCopyAnalysisResultContext still
        // reads the task's context later.
        tasks.add(_saveAnalAsReportTask);
        tasks.add(_taskSmartObject);
        _taskSmartObject = null;
        tasks.add(_taskUpdateObjectPrivsForAllIdentities);
        _taskUpdateObjectPrivsForAllIdentities = null;
        tasks.add(_updateReportTask);
        _updateReportTask = null;
        return tasks;
    }

    protected Object postprocess(JobInterface job) throws WarrantyException
    {      
        // Stays null only if an exception is thrown, so a normal return always carries an ID.
        ID reportId = null;
        // Any failure here, including missing smart-object info, is raised to the caller as a
        // WarrantyException.
        try
        {
            // The save task publishes a one-element list of SmartObjectInfo under this name.
            List infos = (List) job.getInterTaskResult(TaskMetaCreateContentSmartObject.class.getName());
            // A null list, an empty list and a null first element all end in the same "can not be
            // null" error.
            SmartObjectInfo info = (infos == null || infos.isEmpty()) ? null : (SmartObjectInfo) infos.get(0);
            if (info == null || info.getDatabaseKey() == null)
            {
                throw new WarrantyException("Smart object info can not be null");
            }
            // The ID comes from the info's database key, not from the report ID the save task
            // stored.
            reportId = new ID(info.getDatabaseKey());
        }
        catch (WarrantyException e)
        {
            // Rethrown unchanged so the specific message above is not wrapped again by the generic
            // catch below.
            throw e;
        }
        catch (Exception e)
        {
            // Catches queue lookup errors and class-cast failures on the inter-task values, and
            // reports them under one message.
            throw new WarrantyException("Unable to determine new report ID", e);
        }
        
        return reportId;
    }
    
    
    /**
     * Returns null until the save task has executed, since the context is created only at the end
     * of doExecute.
     */
    protected SaveAsReportCopyAnalysisResultContext getCopyAnalysisResultContext()
    {
        return _saveAnalAsReportTask.getContext();
    }
    
    /**
     * This task saves the {@link Analysis} of a specific analysis node
     * as new report. 
     */
    static class SaveAnalysisNodeAsReportTask extends BaseSqlTask
    {
        /**
         * Set from persistReport and copied into the context; it is not returned to postprocess.
         */
        private ID _newReportId;
        
        private SaveAsReportCopyAnalysisResultContext _context = null;

        protected SaveAsReportCopyAnalysisResultContext getContext()
        {
            return _context;
        }

        /**
         * Both this field and the auto-update type are checked non-null in the constructor, so
         * doExecute can use them without further checks.
         */
        private Report _report = null;
        
        private AutoUpdateType _autoUpdateType = null;
        
        /**
         * Constructor.
         */
        public SaveAnalysisNodeAsReportTask(SessionInfo si, 
            Report report, AutoUpdateType autoUpdateType)
            throws WarrantyException
        {
            super(si);
            if(report == null)
            {
                throw new WarrantyException("Report to be created should not be null");
            }
            _report = report;
            if(autoUpdateType == null)
            {
                throw new WarrantyException("AutoUpdateType should not be null");
            }
            _autoUpdateType = autoUpdateType;
        }
        
        /**
         * Needs two earlier results: the analysis node under ProjectNode's class name, and a copy
         * result array of at least two elements. The array holds the original analysis ID in slot
         * 0 and the copied Analysis in slot 1. Malformed copy results end the task with
         * IllegalArgumentException before anything is written.
         */
        protected Object doExecute(Connection dbx) 
            throws WarrantyException, QueuingException
        {
            AnalysisNode analNode =
                (AnalysisNode) getInterTaskResult(ProjectNode.class.getName());
            
            Object[] interTaskResult =
                (Object[]) getInterTaskResult(CopyAnalysisDefinitionTask.class.getName());
            if ((interTaskResult == null) || (interTaskResult.length < 2))
            {
                throw new IllegalArgumentException("invalid interTaskResult array: " + interTaskResult);
            }
            ID origAnalysisId = (ID) interTaskResult[0];
            Analysis analysisCopy = (Analysis) interTaskResult[1];
            if ((analysisCopy == null) || 
                    (analysisCopy.getAnalysisId() == null) || (analysisCopy.getDataFilterId() == null))
            {
                throw new IllegalArgumentException("invalid analysisCopy inter-task result: " + analysisCopy);
            }
            
            // change some of the properties of the analysis copy
            analysisCopy.setAutoUpdateCounter(Configuration.AUTO_UPDATE_COUNTER.getNumericValue());
            // The copy is marked PARENT and given the configured auto-update counter and the
            // caller's auto-update type before the report embeds it.
            analysisCopy.setExecutionType(AnalysisExecutionType.PARENT);
            analysisCopy.setAutoUpdateType(_autoUpdateType);

            // link the report to this Analysis
            _report.setAnalysis(analysisCopy);
            
            ReportWriter writer = new ReportWriter(getSQLUtil(), dbx);
            // Persisting comes before the filter check, so the report row exists even when the
            // filter read fails afterwards.
            _newReportId = writer.persistReport(_report);
            
            // determine if the analysis node's filter is a subsetting filter;
            // if so, clear its filter subset information
            DataFilterDescriptorReader filterReader = new DataFilterDescriptorReader(getSQLUtil(), dbx);
            // Reads the original node's analysis filter, not the copy's filter. The subset
            // clearing below applies to that original filter ID.
            DataFilterDescriptor f = filterReader.readDataFilterDescriptor(analNode.getAnalysis().getDataFilterId());
            // The flag both decides the clearing step and is recorded in the context. For example,
            // a SUBSETTING filter yields true and its subset information is cleared.
            boolean copyFilterSubset = f.getType().equals(DataFilterType.SUBSETTING);
            if (copyFilterSubset)
            {
                DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
                filterWriter.clearFilterSubsetInformation(f.getId());
            }
            
            // create and set the context object
            _context =
                new SaveAsReportCopyAnalysisResultContext(
                    origAnalysisId,
                    analysisCopy.getAnalysisId(),
                    analysisCopy.getDataFilterId(),
                    copyFilterSubset,
                    _newReportId);
            
            // define inter-task result for other tasks, e.g. TaskMetaCreateContentSmartObject
            SmartObjectInfo info = new SmartObjectInfo(
                _report.getId().getInternalRep(), _report.getName());
            // Published as a one-element list because the smart-object task and postprocess both
            // read a List and use its first entry.
            ArrayList smartObjInfo = new ArrayList(1);
            smartObjInfo.add(info);
            insertInterTaskResult(TaskMetaCreateContentSmartObject.class.getName(), smartObjInfo);
            
            return null;
        }
    }
}
