/*
 * Deletes a project's metadata through four queued tasks that run in list order. An authorization
 * check for "Delete" on the "WarrantyProject" object comes first. The project's content smart
 * object is removed next. A SQL task then gathers the project's analysis node IDs and publishes
 * them under DeleteAnalysisResultTask's class name. The last task reads that set and deletes the
 * matching mid-tier analysis jobs.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.DeleteAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaDeleteContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.security.CheckAuthorizationTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeleteProjectMetadataCommand extends BaseCommand
{

    /**
     * Must be non-null, because preprocess calls getInternalRep on it to target the smart object.
     */
    private ID _projectID;
    
     
    public DeleteProjectMetadataCommand(SessionInfo si, ID projectId) 
    { 
        super(si);
        _projectID = projectId;
    }
        
    /**
     * The authorization task is first in the list, ahead of every deleting task.
     */
    protected List<TaskInterface> preprocess() throws WarrantyException
    {
        List<TaskInterface> tasks = new ArrayList<TaskInterface>(5);
        ((List) tasks).add(new CheckAuthorizationTask
                ("WarrantyProject", 
                "Delete",
                _projectID));
        ((List) tasks).add(new TaskMetaDeleteContentSmartObject
                (null, "WarrantyProject", null, 
                        null, _projectID.getInternalRep()));
        // Get set of analysisNodeIds associated with this delete project request.
        tasks.add(new FetchAnalysisNodeIdsTask(getSessionInfo(), _projectID));
        // Post analysis delete, delete any pending mid-tier jobs associated with
        // analyses being deleted
        tasks.add(new DeletePossibleProjectRelatedAnalysisJobs());

        return tasks;
    }
        
        
    /**
     * This task will consume projectId passed to it and publish, as an inter-task
     * result, the set of analysis node IDs belonging to the project being deleted.
     *
     */
    static class FetchAnalysisNodeIdsTask extends BaseSqlTask
    {
        private ID _projectId;
        
        public FetchAnalysisNodeIdsTask(SessionInfo si, ID projectId)
        {
            super(si);
            _projectId = projectId;
        }
        
        public boolean assignInfoMapForSecurity()
        {
            return true;
        }
        
        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
        {
            ProjectNodeDescriptorReader nodeDescriptorReader =
                new ProjectNodeDescriptorReader(getSQLUtil(), dbx);
            // The set is stored under DeleteAnalysisResultTask's name, the key
            // DeletePossibleProjectRelatedAnalysisJobs reads. An empty set makes that cleanup a
            // no-op.
            Set<ID> analysesNodeIds = nodeDescriptorReader.fetchAllAnalysisNodeIds(_projectId);
            insertInterTaskResult(
                    DeleteAnalysisResultTask.class.getName(), analysesNodeIds);
            return null;
        }
    }    
    
    
}
