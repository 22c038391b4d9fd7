/*
 * Builds a job that finds an analysis's predecessor IDs and the auto-update report objects for a
 * report, then returns the list stored under "autoUpdateReportObjects". The protected fields let
 * subclasses add tasks that reuse the same report type and analysis identifiers.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.ReportInfo;

import java.util.ArrayList;
import java.util.List;

public class FetchReportAncestrySnapshotCommand extends BaseCommand {

    protected String _reportType;

    protected String _analysisType;

    protected String _analysisId;

    public FetchReportAncestrySnapshotCommand(SessionInfo si, String reportType, String analysisType, String analysisId) {
        super(si);
        this._reportType = reportType;
        this._analysisType = analysisType;
        this._analysisId = analysisId;
    }

    protected List<TaskInterface> preprocess() throws WarrantyException {
        List<TaskInterface> tasks = new ArrayList<TaskInterface>();

        // The predecessor lookup goes first in the list, ahead of the auto-update tasks.
        tasks.add(new TaskFindPredecessorAnalysisIds(null, _analysisId, _analysisType));

        // Auto-update report data disposition
        if (_reportType.equalsIgnoreCase("rptTypeRegular")) {
            tasks.add(new GetReportAutoUpdateNewObjectsTask(null, _reportType, _analysisId));
        }
        else {
            tasks.add(new GetReportAutoUpdateNewObjectsTask(null, _reportType, _analysisId, true));
            tasks.add(new GetReportAutoUpdateNewObjectsTask(null, _reportType, _analysisId, false));
        }

        return tasks;
    }

    protected Object postprocess(JobInterface job) throws WarrantyException {
        List<ReportInfo> reportSpecs = new ArrayList<ReportInfo>();
        // Retrieve the findings (ancestry) for the given report
        try {
            // Whatever is stored under this key replaces the empty list; any failure in the lookup
            // or the cast is rethrown as WarrantyException.
            reportSpecs = (List) job.getInterTaskResult("autoUpdateReportObjects");
        }
        catch (Exception e) {
            throw new WarrantyException(e);
        }

        return reportSpecs;
    }

}
