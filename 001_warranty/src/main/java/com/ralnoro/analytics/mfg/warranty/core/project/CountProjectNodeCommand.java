/*
 * Counts nodes in one project, filtered either by project node type or by analysis type. The
 * constructor overload used picks the filter: each overload stores its filter argument in a single
 * prebuilt task as a plain Object. preprocess queues that task alone. When the task runs, the
 * runtime type of the filter decides which ProjectNodeReader count method is called. postprocess
 * reads the result back from the job under the inter-task name "itcSqlResult".
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * This command counts the project nodes of a given node type, or the analysis
 * nodes of a given analysis type, in a given project.
 */
public class CountProjectNodeCommand extends BaseCommand
{
    /**
     * Built once in the constructor, so repeated preprocess calls hand out the same task instance.
     */
    private CountProjectNodeTask _task;

    public CountProjectNodeCommand(SessionInfo si, ID projectId, ProjectNodeType nodeType)
    {
        super(si);
        _task = new CountProjectNodeTask(si, projectId, nodeType);
    }

    public CountProjectNodeCommand(SessionInfo si, ID projectId, AnalysisType analType)
    {
        super(si);
        _task = new CountProjectNodeTask(si, projectId, analType);
    }

    protected List preprocess() throws WarrantyException
    {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        return tasks;
    }

    protected Object postprocess(JobInterface job) throws WarrantyException
    {
        Object result = null;
        try
        {
            result = job.getInterTaskResult("itcSqlResult");
        }
        catch (QueuingException e)
        {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return result;
    }


    static class CountProjectNodeTask extends BaseSqlTask
    {
        private ID _projectId;

        /**
         * Holds either a ProjectNodeType or an AnalysisType; only the two command constructors set
         * it, so it is never any other type.
         */
        private Object _filteringObject;

        public CountProjectNodeTask(SessionInfo si, ID projectId, Object filteringObject)
        {
            super(si);
            _projectId = projectId;
            _filteringObject = filteringObject;
        }

        protected Object doExecute(Connection dbx) throws WarrantyException
        {
            ProjectNodeReader reader = new ProjectNodeReader(getSQLUtil(), dbx);
            // Any filter that is not a ProjectNodeType is cast to AnalysisType. A null filter also
            // fails instanceof and is passed on as a null AnalysisType.
            if (_filteringObject instanceof ProjectNodeType)
            {
                return reader.countProjectNodes(_projectId, (ProjectNodeType) _filteringObject);
            }
            else
            {
                return reader.countAnalysisNodes(_projectId, (AnalysisType) _filteringObject);
            }
        }
    }
}
