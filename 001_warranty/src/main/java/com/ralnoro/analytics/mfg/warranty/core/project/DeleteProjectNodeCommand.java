/*
 * Deletes one project node and then cleans up after any analyses that went with it.
 * DeleteProjectNodeTask runs ProjectNodeDestructor, collects the IDs of deleted analyses, and
 * publishes them together with a Boolean run flag. The job-cleanup task consumes the ID set.
 * DeleteAnalysisResultTask is tied to the run flag by name, so it is set up to run only when
 * analyses were removed. The command shares its task instance to expose the orphaned-subset result
 * after execution.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.DeleteAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDestructor;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This command deletes a project node from a project. After execution,
 * {@link #wasFilterSubsetOrphaned()} indicates if the deletion of the project
 * node caused orphaning of a filter subset.
 */
public class DeleteProjectNodeCommand extends BaseCommand
{
    /**
     * Inter-task name of the Boolean run condition, shared by the publishing task and the
     * conditioned DeleteAnalysisResultTask.
     */
    private static final String ITCPARAMNAME_RUN_DELETE_ANALYSIS_RESULT_TASK =
        "DeleteProjectNodeCommand.runDeleteAnalysisResultTask";

    // task for the command
    private DeleteProjectNodeTask _task;

    public DeleteProjectNodeCommand(SessionInfo si,
                                    ID projectId,
                                    ID nodeId)
    {
        super(si);
        // Argument checks happen here, so an invalid project or node ID fails with
        // IllegalArgumentException when the command is constructed.
        _task = new DeleteProjectNodeTask(si, projectId, nodeId);
    }

    protected List preprocess() throws WarrantyException
    {
        // create list of tasks for this command
        ArrayList tasks = new ArrayList(2);
        try
        {
            tasks.add(_task);
            tasks.add(new DeletePossibleProjectRelatedAnalysisJobs());
            // Condition task with flag generated from _task.
            // The flag in question determines if any analyses were deleted
            // after project nodes were deleted
            DeleteAnalysisResultTask deleteAnalResultTask = 
                new DeleteAnalysisResultTask(this.getSessionInfo());
            // Binds the task to the flag published by _task: an empty set of deleted analyses
            // gives false, one or more IDs give true.
            deleteAnalResultTask.setTaskRunConditionName(
                ITCPARAMNAME_RUN_DELETE_ANALYSIS_RESULT_TASK);
            tasks.add(deleteAnalResultTask);
            return tasks;
        }
        catch (QueuingException e)
        {
            // setTaskRunConditionName can raise QueuingException; it is surfaced as
            // WarrantyException so preprocess keeps its declared contract.
            throw new WarrantyException(e);
        }
    }

    /**
     * Meaningful only after the job has run; before that the field holds its default, false.
     */
    public boolean wasFilterSubsetOrphaned()
    {
        return _task._filterSubsetOrphaned;
    }

    static class DeleteProjectNodeTask extends BaseSqlTask
    {
        private ID _projectId;

        private ID _nodeId;

        boolean _filterSubsetOrphaned;

        public DeleteProjectNodeTask(SessionInfo si,
            ID projectId, ID nodeId)
        {
            super(si);
            // The project ID must be recognized by IDHelper as a project ID. The node ID must
            // resolve to a project node type, which rejects IDs that are not project node IDs.
            if ((projectId == null) || (!IDHelper.isProjectId(projectId)))
            {
                throw new IllegalArgumentException("invalid projectId: " + projectId);
            }
            if ((nodeId == null) || (IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId) == null))
            {
                throw new IllegalArgumentException("invalid nodeId: " + nodeId);
            }

            _projectId = projectId;
            _nodeId = nodeId;
        }

        public boolean assignInfoMapForSecurity()
        {
            return true;
        }
        
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
        {

            ProjectNodeDestructor nodeDestructor = new ProjectNodeDestructor(getSQLUtil(), dbx);
            // delete project node.
            HashSet idsOfDeletedAnalyses = new HashSet();
            // The destructor fills the set with IDs of analyses deleted along with the node, and
            // its return value records whether a filter subset was orphaned.
            _filterSubsetOrphaned = nodeDestructor.deleteProjectNode(
                _projectId, _nodeId, idsOfDeletedAnalyses);
            // Publishes the set even when empty. The cleanup task then does nothing, and the run
            // flag below is false.
            insertInterTaskResult(
                DeleteAnalysisResultTask.class.getName(), idsOfDeletedAnalyses);
            insertInterTaskResult(
                ITCPARAMNAME_RUN_DELETE_ANALYSIS_RESULT_TASK, 
                Boolean.valueOf(!idsOfDeletedAnalyses.isEmpty()));

            return null;
        }
    }
}
