package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * PersistProjectNodeTask persists a project node (which is either a simple data or
 * analysis node) to the repository.
 */
public class PersistProjectNodeTask extends BaseSqlTask
{
   // Project node to persist
   private ProjectNode _node;

   // Associated analysis
   private Collection _analysisNodes;

   //Flag to identify if the analyses for subsets should be regrouped
   // or analyzed separately. If analyzeSeparately is false, then
   // even if we have created subsets on multiple parameters, the
   // fits will be grouped.
   private boolean _analyzeSeparately ;

   /**
    * Constructor for PersistProjectNodeTask.
    *
    * @param si  session info
    * @param node the project node to persist
    *
    */
   public PersistProjectNodeTask(SessionInfo si, ProjectNode node)
   {
      super(si);
      if (node == null)
         throw new IllegalArgumentException("null node");

      _node = node;
   }

   /**
    * Constructor for PersistProjectNodeTask with associated dependent analysis.
    *
    * @param si  session info
    * @param analysisNodes the collection of analysis nodes to persist
    *
    */
   public PersistProjectNodeTask(SessionInfo si, Collection analysisNodes)
   {
      // Defaults to grouped analysis of the subsets.
      this(si, analysisNodes, false);
   }

   public boolean assignInfoMapForSecurity()
   {
      return true;
   }

   /**
    * Constructor for PersistProjectNodeTask with associated dependent analysis.
    *
    * @param si  session info
    * @param analysisNodes the collection of analysis nodes to persist
    * @param analyzeSeparately whether the analyses for the subsets are analyzed separately
    *
    */
   public PersistProjectNodeTask(SessionInfo si, Collection analysisNodes, boolean analyzeSeparately)
   {
      super(si);
      // An empty collection is rejected as well as null, so the collection path always has at
      // least one node to persist.
      if ((analysisNodes == null) || analysisNodes.isEmpty())
         throw new IllegalArgumentException("null or empty analysisNodes: " + analysisNodes);

      _analysisNodes = analysisNodes;
      _analyzeSeparately = analyzeSeparately;
   }

   /**
    * The result is stored under this class's name, which is the key PersistAnalyzeSubsetCommand
    * uses to read it back.
    */
   @Override
   protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
   {
      Object result = null;
      ProjectNodeWriter writer = new ProjectNodeWriter(getSQLUtil(), dbx);

      // Exactly one of _node and _analysisNodes is set: the single-node constructor leaves
      // _analysisNodes null, and the collection constructors leave _node null.
      if (_node != null)
      {
         ProjectNodeType nodeType = _node.getNodeType();

         // Data nodes go through createSimpleDataNode; every other node type goes through
         // persistProjectNode.
         if (ProjectNodeType.DATA_NODE.equals(nodeType))
            result = writer.createSimpleDataNode((DataNode)_node);
         else
            result = writer.persistProjectNode(_node);
      }
      else
         result = persistAnalysisNodes(writer);

      // Insert result into intertask collection and return it
      insertInterTaskResult(this.getClass().getName(), result);
      return result;
   }

   /**
    * Persist analysis node(s) and their child analysis node(s), if applicable.
    *
    * @param writer
    * @return the result of persisting the analysis nodes
    * @throws WarrantyException
    */
   private Object persistAnalysisNodes(ProjectNodeWriter writer) throws QueuingException, WarrantyException
   {
      Object result = null;

      String previousTaskName = PersistSubsettingDataNodeTask.class.getName();
      // This is the composite result that PersistSubsettingDataNodeTask stored under its class
      // name when it ran earlier in the same job. The grouped branch checks it for null; the
      // separate branch expects it to be present.
      PersistSubsettingDataNodeTask.CompositeResult previousResult =
         (PersistSubsettingDataNodeTask.CompositeResult)this.getInterTaskResult(previousTaskName);

      if (_analyzeSeparately)
      {
         // Prepare a cloned analysis node for each individual subset data node and
         // filter id and persist them separately.
         List listOfSubsetNodeIds = previousResult.getListOfSubsetNodeIds();
         List listOfSubsetFilterIds = previousResult.getListOfSubsetFilterIds();

         // The node ID and filter ID lists are matched by index, so they must have the same length
         // and order. For example, 3 subsets and 2 analysis nodes give 6 cloned nodes to persist.
         List newlyClonedAnalysisNodes =
            prepareAnalysisNodeForIndividualPoints(listOfSubsetNodeIds, listOfSubsetFilterIds);

         result = writer.persistAnalysisNodes(newlyClonedAnalysisNodes);
      }
      else
      {
         // Persist the collection of analysis nodes to the repository
         if (previousResult != null)
         {
            ID subsetDataNodeId = previousResult.getSubsetNodeId();
            ID subsetFilterId = previousResult.getSubsetFilterId();
            // Without a subsetting result, the nodes are persisted with their parent and filter
            // unchanged.
            prepareAnalyzeSubsetForGroup(subsetDataNodeId, subsetFilterId);
         }

         result = writer.persistAnalysisNodes(_analysisNodes);
      }

      return result;
   }

   /**
    * Sets up the analysis node's parentNodeId and filterId for the
    * child subsetted DataNode in the repository, that is the one which was newly
    * persisted as part of the previous task.
    *
    * @param subsetDataNodeId
    * @param subsettingFilterId
    */
   private void prepareAnalyzeSubsetForGroup(ID subsetDataNodeId, ID subsettingFilterId)
   {
      Iterator anlNodeIterator = _analysisNodes.iterator();
      while (anlNodeIterator.hasNext())
      {
         AnalysisNode anlNode = (AnalysisNode)anlNodeIterator.next();
         // The caller's nodes are changed in place: every node is moved onto the single new subset
         // data node, filtered by its filter, and marked CHILD.
         anlNode.setParentNodeId(subsetDataNodeId);

         Analysis analysis = anlNode.getAnalysis();
         analysis.setDataFilterId(subsettingFilterId);
         analysis.setExecutionType(AnalysisExecutionType.CHILD);
      }
   }

   /**
    * This method iterates over the list of the subset ids and, for each one,
    * creates a clone of every analysis node attached to that subset data node
    * and filter.
    *
    * @param listOfSubsetNodeIds
    * @param listOfSubsetFilterIds
    * @return List list of cloned AnalysisNodes for all the
    * child subset DataNodes-Filters.
    */
   private List prepareAnalysisNodeForIndividualPoints(List listOfSubsetNodeIds, List listOfSubsetFilterIds)
   {
      // Output order is all clones for subset 0, then all clones for subset 1, and so on.
      List newClonedAnalysisNodes = new ArrayList();

      for (int subsetIndex = 0; subsetIndex < listOfSubsetNodeIds.size(); subsetIndex++)
      {
         Iterator anlNodeIterator = _analysisNodes.iterator();
         while (anlNodeIterator.hasNext())
         {
            AnalysisNode anlNode = (AnalysisNode)anlNodeIterator.next();
            // A fresh clone is made per subset, so each subset gets its own analysis node.
            AnalysisNode copyOfAnlNode = (AnalysisNode)anlNode.clone();
            ID subsetDataNodeId = (ID)listOfSubsetNodeIds.get(subsetIndex);
            copyOfAnlNode.setParentNodeId(subsetDataNodeId);

            ID subsetDataFilterId = (ID)listOfSubsetFilterIds.get(subsetIndex);
            Analysis analysis = copyOfAnlNode.getAnalysis();
            analysis.setDataFilterId(subsetDataFilterId);
            analysis.setExecutionType(AnalysisExecutionType.CHILD);

            newClonedAnalysisNodes.add(copyOfAnlNode);
         }
      }

      return newClonedAnalysisNodes;
   }
}
