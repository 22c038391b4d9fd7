/*
 * Refreshes one data node's stored definition by running a single SQL task through the command
 * framework. The constructor builds and checks the task up front, preprocess hands it to the job,
 * and postprocess returns whatever the job stored under the itcSqlResult inter-task key. The task
 * passes the work to ProjectNodeWriter.refreshDataNodeDefinition and returns null.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Command to refresh a DataNode definition.
 */
public class RefreshDataNodeDefinitionCommand extends BaseCommand {
    private RefreshDataNodeDefinitionTask _task;

    public RefreshDataNodeDefinitionCommand(SessionInfo si, ID projectId, ID dataNodeId) {
        super(si);
        _task = new RefreshDataNodeDefinitionTask(si, projectId, dataNodeId);
    }

    @Override
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        // The command drops its reference once the task is in the list, so only the first
        // preprocess call yields the task; a later call would return a list holding null.
        _task = null;
        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object result = null;
        try {
            result = job.getInterTaskResult("itcSqlResult");
            
        } catch (QueuingException e) {
            // Queue failures are rewrapped so callers handle only WarrantyException, and the cause
            // is kept.
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        
        return result;
    }

    static class RefreshDataNodeDefinitionTask extends BaseSqlTask {
        private ID _projectId;
        private ID _dataNodeId;

        public RefreshDataNodeDefinitionTask(SessionInfo si, ID projectId, ID dataNodeId) {
            super(si);

            // Null is tested first so IDHelper is never asked about a null ID; the node ID must
            // also decode to DATA_NODE, so an analysis node ID is rejected when the task is built,
            // not when it runs.
            if (projectId == null || !IDHelper.isProjectId(projectId))
                throw new IllegalArgumentException("invalid projectId: " + projectId);
            if (dataNodeId == null || !ProjectNodeType.DATA_NODE.equals(
                    IDHelper.getProjectNodeTypeFromProjectNodeId(dataNodeId)))
                throw new IllegalArgumentException("invalid dataNodeId: " + dataNodeId);

            _projectId = projectId;
            _dataNodeId = dataNodeId;
        }

        public boolean assignInfoMapForSecurity() {
            return true;
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException {
            ProjectNodeWriter writer = new ProjectNodeWriter(getSQLUtil(), dbx);
            // The writer may add information about deleted filters to this set; the set is local
            // and is dropped when the method returns.
            HashSet deletedFilterSmartObjectInfo = new HashSet();
            writer.refreshDataNodeDefinition(_projectId, _dataNodeId, deletedFilterSmartObjectInfo);
            return null;
        }

    }

}
