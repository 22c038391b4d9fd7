package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Provides a command to read analysis option metadata from the queue manager.
 */
public class FetchMetaAnalysisOptionsCommand extends BaseCommand {

    /**
     * Kept after preprocess because postprocess reads each task's holder directly from the task
     * objects, not from a named job result.
     */
    private List _tasks;
    /**
     * False: postprocess returns a single InputFieldHolder. True: it returns a map from analysis
     * type to holder.
     */
    private boolean _returnMap;

    /**
     * Constructs an instance of <code>FetchMetaAnalysisOptionsCommand</code>.
     */
    public FetchMetaAnalysisOptionsCommand(SessionInfo si,
                                           AnalysisType analType,
                                           WarrantyType wrtyType,
                                           boolean forAdminWorkspace,
                                           boolean useCache) {
        super(si);

        _tasks = new ArrayList(1);

        // analType and wrtyType may be null here. The task then takes both from an Analysis
        // inter-task result at run time.
        FetchMetaAnalysisOptionsTask task =
            new FetchMetaAnalysisOptionsTask(si, analType, wrtyType, forAdminWorkspace, useCache);
        _tasks.add(task);
        _returnMap = false;
    }

    /**
     * Constructs an instance of <code>FetchMetaAnalysisOptionsCommand</code>
     * that reads the analysis options for each of the specified analysis types.
     *
     * @param si the session info.
     * @param dataFilterId the identifier of the data filter.
     * Expected to not be <code>null</code>.
     * @param analTypes the analysis types for which to read analysis options.
     * Expected to not be empty or <code>null</code>.
     */
    public FetchMetaAnalysisOptionsCommand(SessionInfo si,
                                           ID dataFilterId,
                                           WarrantyType wrtyType,
                                           Collection analTypes,
                                           boolean useCache) {
        super(si);

        if (dataFilterId == null) {
            throw new IllegalArgumentException("null dataFilterId");
        }
        if (wrtyType == null) {
            throw new IllegalArgumentException("null wrtyType");
        }
        if (analTypes == null || analTypes.isEmpty()) {
            throw new IllegalArgumentException("null or emtpy sanalTypes: " + analTypes);
        }

        // One task per analysis type. For example, three types give three tasks and a map of up to
        // three entries.
        _tasks = new ArrayList(analTypes.size());
        Iterator itr = analTypes.iterator();
        while (itr.hasNext()) {
            AnalysisType analType = (AnalysisType)itr.next();
            FetchMetaAnalysisOptionsTask optionsTask =
                new FetchMetaAnalysisOptionsTask(si, analType, wrtyType, false, useCache);
            _tasks.add(optionsTask);
        }

        _returnMap = true;
    }

    /**
     * {@inheritDoc}
     */
    protected List preprocess() throws WarrantyException {
        return _tasks;
    }

    /**
     * {@inheritDoc}
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        if (_returnMap) {
            // Duplicate analysis types collapse to one key, and the later task's holder replaces
            // the earlier one.
            HashMap inputFieldHolderMap = new HashMap(_tasks.size());
            int len = _tasks.size();
            for (int i = 0; i < len; i++) {
                FetchMetaAnalysisOptionsTask task = (FetchMetaAnalysisOptionsTask)_tasks.get(i);
                // The holder is null for any task whose doExecute did not complete.
                inputFieldHolderMap.put(task.getAnalType(), task.getInputFieldHolder());
            }
            return inputFieldHolderMap;
        }

        // The single-type constructor always creates exactly one task.
        FetchMetaAnalysisOptionsTask task = (FetchMetaAnalysisOptionsTask)_tasks.get(0);
        return task.getInputFieldHolder();
    }
}
