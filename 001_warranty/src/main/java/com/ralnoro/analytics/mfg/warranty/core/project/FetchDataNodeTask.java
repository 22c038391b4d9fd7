package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;

/**
 * A task that fetches a data node.
 */
public class FetchDataNodeTask extends BaseSqlTask {
   private ID _projectId;
   private ID _nodeId;
   private boolean _assertNotUpdating;
   /**
    * Constructs a FetchDataNodeTask.
    *
    * @param si the identification information of a run-time session.
    * @param projectId the ID of the project that owns the data node.
    * @param nodeId the ID of the data node.
    * @param assertNotUpdating true to assert that the node is not currently being updated.
    */
   FetchDataNodeTask(SessionInfo si, ID projectId, ID nodeId, boolean assertNotUpdating) {
      // Rejects a null or non-project projectId and any nodeId whose decoded type is not
      // DATA_NODE.
      super(si);
      if (projectId == null || !IDHelper.isProjectId(projectId)) {
         throw new IllegalArgumentException("invalid projectId: " + projectId);
      }

      if (nodeId == null ||
      !ProjectNodeType.DATA_NODE.equals(
      IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId))) {
         throw new IllegalArgumentException("invalid nodeId: " + nodeId);
      }
      _projectId = projectId;
      _nodeId = nodeId;
      _assertNotUpdating = assertNotUpdating;
   }

   protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
      // Check whether the node is in the middle of being saved.
      ProjectNodeDescriptorReader pndReader =
         new ProjectNodeDescriptorReader(getSQLUtil(), dbx);
      // The boolean this returns is not used. The call runs before the read and passes
      // _assertNotUpdating through.
      pndReader.isProjectNodeUpdating(_projectId, _nodeId, _assertNotUpdating);

      ProjectNodeReader reader = new ProjectNodeReader(getSQLUtil(), dbx);
      DataNode node = reader.readDataNode(_nodeId);
      // The node is published under the ProjectNode class name, the same key FetchAnalysisNodeTask
      // uses. A null node publishes nothing and null is returned.
      if (node != null) {
         // make the node available to subsequent tasks
         insertInterTaskResult(ProjectNode.class.getName(), node);
      }
      return node;
   }
}
