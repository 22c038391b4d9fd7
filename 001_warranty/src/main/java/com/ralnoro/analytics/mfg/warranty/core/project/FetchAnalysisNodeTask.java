package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.FakeRestrictedAccessUtil;

import java.sql.Connection;

/**
 * A task that fetches an analysis node, replacing its analysis with a restricted
 * placeholder analysis when the user may not view it.
 */
public class FetchAnalysisNodeTask extends BaseSqlTask {
   private ID _projectId;
   private ID _nodeId;
   private boolean _assertNotUpdating;

   /**
    * Constructs a FetchAnalysisNodeTask.
    *
    * @param si the identification information of a run-time session.
    * @param projectId the ID of the project that owns the analysis node.
    * @param nodeId the ID of the analysis node.
    * @param assertNotUpdating true to assert that the node is not currently being updated.
    */
   FetchAnalysisNodeTask(SessionInfo si, ID projectId, ID nodeId,
   boolean assertNotUpdating) {
      // Rejects a null or non-project projectId and any nodeId whose decoded type is not
      // ANALYSIS_NODE.
      super(si);
      if (projectId == null || !IDHelper.isProjectId(projectId)) {
         throw new IllegalArgumentException("invalid projectId: " + projectId);
      }

      if (nodeId == null ||
      !ProjectNodeType.ANALYSIS_NODE.equals(
      IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId))) {
         throw new IllegalArgumentException("invalid nodeId: " + nodeId);
      }
      _projectId = projectId;
      _nodeId = nodeId;
      _assertNotUpdating = assertNotUpdating;
   }

   public boolean assignInfoMapForSecurity() {
      return true;
   }

   protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
      // Check whether the node is in the middle of being saved.
      ProjectNodeDescriptorReader pndReader =
         new ProjectNodeDescriptorReader(getSQLUtil(), dbx);
      // The boolean this returns is not used. The call runs before the node is read and passes
      // _assertNotUpdating through unchanged.
      pndReader.isProjectNodeUpdating(_projectId, _nodeId, _assertNotUpdating);

      ProjectNodeReader reader = new ProjectNodeReader(getSQLUtil(), dbx);
      AnalysisNode node = reader.readAnalysisNode(_nodeId);
      // When no node is read, nothing is published for later tasks and null is returned.
      if (node != null) {
         Analysis anal = node.getAnalysis();
         if (anal != null) {
            // Either check ends the same way. An analysis the user may not view is replaced by a
            // placeholder that keeps the original analysis ID and carries
            // ACCESS_RESTRICTED_FOR_VIEWING_ANALYSIS. Which check runs depends only on the info
            // map security setting.
            if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
               boolean hasAccess = reader.isAccessible(anal);
               if (!hasAccess) {
                  anal = reader.createDummyAnalysis(anal.getAnalysisId(),
                     ErrorCode.ACCESS_RESTRICTED_FOR_VIEWING_ANALYSIS);
               }
            } else {
               if (FakeRestrictedAccessUtil.shouldRestrictView(anal)) {
                  anal = reader.createDummyAnalysis(anal.getAnalysisId(),
                     ErrorCode.ACCESS_RESTRICTED_FOR_VIEWING_ANALYSIS);
               }
            }
            // make the analysis available to subsequent tasks as well as the node
            insertInterTaskResult(Analysis.class.getName(), anal);
            // The node gets the same object that was just published. Later tasks and the caller
            // therefore see the same analysis, placeholder or not.
            node.setAnalysis(anal);
         }
         // save the node we're about to return
         insertInterTaskResult(ProjectNode.class.getName(), node);
      }
      // May be null. Callers must handle a missing node.
      return node;
   }
}
