/*
 * Prepares a list of analysis run contexts for execution by building a job's tasks in preprocess.
 * The first task is a SQL task that reads analysis types from the database into the same run
 * context objects the command holds. Each later task is a RunAnalysisPrepTask for one context, and
 * all of them share the command's listener. Because the command and its inner task share the run
 * contexts, the prepared contexts are the output, and postprocess returns null.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunContextInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunListenerInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.RunAnalysisPrepTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command prepares the given analysis run contexts for execution.  After 
 * pre-processing tasks are completed, the given run contexts are ready to be 
 * passed into another Command.  
 */
public class PreProcessAnalysesToPrepareForExecutionCommand extends BaseCommand {
    /** List of analysis run contexts. */
    private List _runContexts;
    /**
     * Passed unchanged to every RunAnalysisPrepTask, so all contexts report to one listener; it is
     * not checked for null here.
     */
    private AnalysisRunListenerInterface _listener;

    /**
     * Constructs a command.
     *   
     * @param si
     * @param runContexts
     * @param listener
     */
    public PreProcessAnalysesToPrepareForExecutionCommand(SessionInfo si, List runContexts, 
        AnalysisRunListenerInterface listener) {
        super(si);
        _runContexts = runContexts;
        _listener = listener;
    }

    @Override
    protected List preprocess() throws WarrantyException {
        List tasks = new ArrayList();
        // The type-reading task is added before any prep task, so it sits at index 0; a null
        // runContexts list fails at size() with a NullPointerException, and an empty list gives a
        // job with only this task.
        tasks.add(new ReadAnalysisTypesForAnalysisIdsTask(getSessionInfo()));
        for (int i=0; i<_runContexts.size(); i++) {        
            AnalysisRunContextInterface analysisContext = 
                (AnalysisRunContextInterface) _runContexts.get(i);
            TaskInterface task = new RunAnalysisPrepTask(getSessionInfo(), analysisContext, _listener);            
            tasks.add(task);
        }
        
        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        return null;
    }

    /**
     * Not static, so it can reach the enclosing command's _runContexts and update those same
     * objects in place.
     */
    private class ReadAnalysisTypesForAnalysisIdsTask extends BaseSqlTask {
        public ReadAnalysisTypesForAnalysisIdsTask(SessionInfo si) {
            super(si);
        }
        
        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            // Builds its own SQLUtil from the session and this task instead of calling getSQLUtil.
            AnalysisReader reader = new AnalysisReader(new SQLUtil(getSessionInfo(), this), dbx);
            reader.updateRunContextsWithAnalysisTypes(_runContexts);
            return null;
        }
    }
}
