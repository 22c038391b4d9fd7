/*
 * Loads one project node together with what a client view needs alongside it, and wraps the
 * outcome in a holder. The constructor reads the node type from the node ID and queues either a
 * single data-node task or a four-task chain for an analysis node. In the analysis chain,
 * FetchAnalysisNodeTask runs first and publishes the node and its analysis as named inter-task
 * results for the tasks after it. postprocess branches on the stored node type to unpack the job's
 * results, so it relies on the type the constructor chose.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FetchAnalysisOptionsHolderTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FetchAnalysisResultMessageTableTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FetchAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.PopulatedAnalysisNodeHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.PopulatedDataNodeHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.PopulatedProjectNodeHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A command that fetches a data node or an analysis node along with other information
 * necessary for updating client views.
 */
public class FetchPopulatedProjectNodeHolderCommand  extends BaseCommand {

   /**
    * Set once in the constructor from the node ID; postprocess uses it to decide whether the SQL
    * result is a single holder or a list of named results.
    */
   ProjectNodeType _nodeType;
   /**
    * Built in the constructor and handed to the job by preprocess; in the analysis case the node
    * task must stay first, since it publishes the node and analysis for the later tasks.
    */
   ArrayList _tasks;

   /**
    * Constructs a FetchPopulatedProjectNodeHolderCommand
    *
    * @param si the identification information of a run-time session.
    * @param projectId the ID of the project that owns the resource node.
    * @param nodeId the ID of the node.
    */
   public FetchPopulatedProjectNodeHolderCommand(SessionInfo si, ID projectId, ID nodeId) {
      super(si);
      _tasks = new ArrayList();
      if (projectId == null || !IDHelper.isProjectId(projectId)) {
         throw new IllegalArgumentException("invalid projectId");
      }
      // Only null is rejected here; a non-null ID of an unsupported node type reaches the final
      // else and throws there.
      if (nodeId == null) {
         throw new IllegalArgumentException("null nodeId");
      }

      _nodeType = IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId);

      if (ProjectNodeType.DATA_NODE.equals(_nodeType)) {
         _tasks.add(new FetchPopulatedDataNodeHolderTask(si, projectId, nodeId));
      } else if (ProjectNodeType.ANALYSIS_NODE.equals(_nodeType)) {
         // Passing false means the updating check is not asked to assert that the node is not
         // mid-save.
         _tasks.add(new FetchAnalysisNodeTask(si, projectId, nodeId, false));

         // fetch the analysis options
         _tasks.add(new FetchAnalysisOptionsHolderTask(si));

         // fetch the analysis result and its message table
         _tasks.add(new FetchAnalysisResultTask(si, false));
         _tasks.add(new FetchAnalysisResultMessageTableTask(si));

      } else {
         throw new IllegalArgumentException("Unsupported project node: " + nodeId);
      }
   }

   /**
    * Returns the constructor's list itself rather than a copy.
    */
   protected List preprocess() throws WarrantyException {
      return _tasks;
   }

   protected Object postprocess(JobInterface job) throws WarrantyException {
      Object interTaskResult = null;
      try {
         // The data-node case has one task, whose PopulatedDataNodeHolder is the whole SQL result.
         if (_nodeType.equals(ProjectNodeType.DATA_NODE)) {
            interTaskResult = (PopulatedProjectNodeHolder)job.getInterTaskResult("itcSqlResult");
         } else {
            // In the analysis case the results are looked up by class name, the same keys
            // FetchAnalysisNodeTask used when inserting them.
            NamedTaskResultList sqlResults;
            sqlResults = (NamedTaskResultList)job.getInterTaskResult("itcSqlResult");
            AnalysisNode node = (AnalysisNode)QueueUtil.findNamedInterTaskResult(
               sqlResults, AnalysisNode.class.getName());
            InputFieldHolder optionsHolder = null;
            // A missing node or analysis still yields a holder, with a null node or null options
            // holder.
            if (node != null) {
               Analysis anal = node.getAnalysis();
               if (anal != null) {
                  // use the SAS Catalog result, falling back to the message table
                  // result and then to an empty result
                  AnalysisResult result = (AnalysisResult)job.getInterTaskResult(
                     "itcSASCatalog");
                  // For example, with no catalog result but a message-table result, the
                  // message-table result is used; with neither, an empty result with zero entries
                  // is set, so the analysis is never left with a null result.
                  if (result == null) {
                     result = (AnalysisResult)job.getInterTaskResult(
                        "itcAnalResultMsgTable");
                  }
                  if (result == null) {
                     result = new AnalysisResult(new HashMap(0), new ArrayList(0));
                  }
                  anal.setResult(result);
                  // fetch the options holder for the analysis
                  optionsHolder = (InputFieldHolder)QueueUtil.findNamedInterTaskResult(
                     sqlResults, InputFieldHolder.class.getName());
               }
            }
            interTaskResult = new PopulatedAnalysisNodeHolder(node, optionsHolder);
         }
      } catch (QueuingException e) {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
      return interTaskResult;
   }

   /**
    * Unlike the other fetch tasks, this one checks no IDs; the outer constructor has already
    * validated the project ID and confirmed a data-node type.
    */
   static class FetchPopulatedDataNodeHolderTask extends BaseSqlTask {
      private ID _projectId;
      private ID _nodeId;

      /**
       * Constructs a FetchPopulatedDataNodeHolderTask.
       *
       * @param si the identification information of a run-time session.
       * @param projectId the ID of the project that owns the data node.
       * @param nodeId the ID of the data node.
       */
      FetchPopulatedDataNodeHolderTask(SessionInfo si, ID projectId, ID nodeId) {
         super(si);
         _projectId = projectId;
         _nodeId = nodeId;
      }

      public boolean assignInfoMapForSecurity() {
         return true;
      }
      protected Object doExecute(Connection dbx)
      throws WarrantyException, QueuingException {
         ProjectNodeReader nodeReader = new ProjectNodeReader(getSQLUtil(), dbx);
         DataNode node = nodeReader.readDataNode(_nodeId);
         Collection components;
         // Filter components are read only when the node exists and has a filter; otherwise an
         // empty collection is used, and a null node is still wrapped in the holder.
         if (node != null && node.getDataFilterId() != null) {
            DataFilterReader filterReader = new DataFilterReader(getSQLUtil(), dbx);
            components = filterReader.readDataFilterComponents(node.getDataFilterId());
            // Accessibility flags on the components are set only when info map security is
            // enabled.
            if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
               filterReader.setAccessibilityOnFilterComponents(components);
            }
         } else {
            components = new ArrayList(0);
         }
         PopulatedDataNodeHolder holder = new PopulatedDataNodeHolder(node, components);
         return holder;
      }
   }
}
