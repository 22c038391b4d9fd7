/*
 * Updates a stored EI analysis through a queued job, and the constructor used decides which tasks
 * run. The two-argument form pairs the analysis update with the run-group stored-procedure task.
 * The three-argument form pairs it with a data selection and, for new-model analyses only, a
 * metadata update task. `preprocess` hands the prepared tasks to the job. After the job runs,
 * `postprocess` reads the logged errors as the command result and stores the orphaned-subset flag
 * that `wasFilterSubsetOrphaned` reports.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class UpdateEIAnalysisCommand extends BaseCommand {

    private UpdateEIAnalysisTask _taskUpdateAnalysis;
    private InvokeUpdateRunGroupStoredProcTask _taskUpdateRunGroup;
    private NewModelMetadataStpTask _newModelMetadataTask;
    /**
     * Stays null until `postprocess` reads a value, and null is reported as false.
     */
    private Boolean _filterSubsetOrphaned;
    
    public UpdateEIAnalysisCommand(SessionInfo si, EIAnalysis anal) {
        super(si);
        // An analysis without an ID is rejected, because every task below is keyed by it.
        if(anal == null || anal.getAnalysisId() == null) {
            throw new IllegalArgumentException("null anal");
        }
        
        // No data selection is given, so the update task receives null for it.
        _taskUpdateAnalysis = new UpdateEIAnalysisTask(si, anal, null);
        _taskUpdateRunGroup = new InvokeUpdateRunGroupStoredProcTask(si, anal.getAnalysisId().getInternalRep());
    }
    
    public UpdateEIAnalysisCommand(SessionInfo si, EIAnalysis anal, ID dataSelectionId) {
        super(si);

        if(anal == null || anal.getAnalysisId() == null) {
            throw new IllegalArgumentException("null anal");
        }
        // One filter source must exist: either the explicit selection ID or the filter already on
        // the analysis. If both are null the constructor throws.
        if(dataSelectionId == null && anal.getDataFilterId() == null) {
            throw new IllegalArgumentException("no data filter specified");
        }

        _taskUpdateAnalysis = new UpdateEIAnalysisTask(si, anal, dataSelectionId);
        // Other analysis types leave the metadata task null, and `preprocess` then skips it.
        if (EIType.isEIType(anal.getAnalysisType(), EIType.NEWMODEL)) {
            _newModelMetadataTask =
                    new NewModelMetadataStpTask(si, anal.getAnalysisId(), NewModelMetadataStpTaskOperation.UPDATE);
        }
    }

    @Override
    protected List preprocess() throws WarrantyException {
        // The initial capacity is 1, but the list grows to hold two tasks.
        ArrayList tasks = new ArrayList(1);

        tasks.add(_taskUpdateAnalysis);
        // Each field is cleared once its task is in the list, so the command stops holding the
        // task after handing it to the job.
        _taskUpdateAnalysis = null;

        if (_taskUpdateRunGroup != null) {
            tasks.add(_taskUpdateRunGroup);
            _taskUpdateRunGroup = null;
        }
        
        if (_newModelMetadataTask != null) {
            tasks.add(_newModelMetadataTask);
            _newModelMetadataTask = null;
        }

        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object results = null;
        try {
            // The error list from the job becomes the command's result. If that value is not a
            // List, the cast throws a ClassCastException, which is not wrapped.
            results = (List) job.getInterTaskResult("itcWarrantyLogErrors");
            // If no Boolean was stored under this key, the flag stays null and reads as false.
            _filterSubsetOrphaned = (Boolean) job.getInterTaskResult("itcSqlResult");

        } catch (QueuingException e) {
            // Queue errors from either lookup are wrapped, so callers only have to handle
            // WarrantyException.
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return results;
    }

    /**
     * Meaningful only after the job has run `postprocess`. Before that it returns false.
     */
    public boolean wasFilterSubsetOrphaned() {
        //Function relies upon the fact that calls made during 'postprocess' have already happened 
        if(_filterSubsetOrphaned != null)
            return _filterSubsetOrphaned.booleanValue();
        else
            return false;
    }
    
    private static class UpdateEIAnalysisTask extends BaseSqlTask {

        private EIAnalysis _anal;
        private ID _dataSelectionId;
        
        public UpdateEIAnalysisTask(SessionInfo si, EIAnalysis anal, ID dataSelectionId) {
            super(si);
            _anal = anal;
            // The writer receives null here when the two-argument constructor built this task.
            _dataSelectionId = dataSelectionId; //Can be null
        }

        public boolean assignInfoMapForSecurity() {
            return true;
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException {
            EIAnalysisWriter writer = new EIAnalysisWriter(getSQLUtil(), dbx);
            // The writer reports whether the update left the filter subset orphaned. The flag is
            // boxed and returned as this task's result.
            boolean filterSubsetOrphaned = writer.updateAnalysis(_anal, _dataSelectionId);
            
            return Boolean.valueOf(filterSubsetOrphaned);
        }        
    }
}
