package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FetchAnalysisResultMessageTableTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FetchAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * FetchProjectNodeCommand fetches a project node whose descriptor is specified
 * by the supplied project and node IDs. If the node is found, and it pertains to
 * the ANALYSIS_NODE type, this command will also attach the results of the analysis
 * to the node, or empty results if none are available.
 */
public class FetchProjectNodeCommand extends BaseCommand
{
   private ProjectNodeType _nodeType;
   private boolean _clone;
   private List _tasks;

   /**
    * Constructor for FetchProjectNodeCommand.
    *
    * @param si  session info
    * @param projectId
    * @param nodeId
    * @param assertNotUpdating passed on to the node fetching task
    * @param clone if <code>true</code> returns a clone of the fetched AnalysisNode.
    *
    */
   public FetchProjectNodeCommand(SessionInfo si, ID projectId, ID nodeId,
      boolean assertNotUpdating, boolean clone)
   {
      super(si);

      if (projectId == null)
         throw new IllegalArgumentException("projectId is null");

      if (nodeId == null)
         throw new IllegalArgumentException("nodeId is null");

      // Cloning is accepted only for analysis node IDs, because the clone flag reaches only the
      // analysis result task; a data node ID with clone set is rejected here.
      if (clone && !IDHelper.isProjectNodeId(nodeId,ProjectNodeType.ANALYSIS_NODE))
         throw new IllegalArgumentException("nodeId not for analysis node");

      _clone = clone;
      // The node type comes from the ID itself. It decides both which tasks are built below and
      // whether postprocess attaches results.
      _nodeType = IDHelper.getProjectNodeTypeFromProjectNodeId(nodeId);

      if (ProjectNodeType.DATA_NODE.equals(_nodeType))
      {
         _tasks = new ArrayList(1);
         _tasks.add(new FetchDataNodeTask(si, projectId, nodeId, assertNotUpdating));
      }
      else if (ProjectNodeType.ANALYSIS_NODE.equals(_nodeType))
      {
         // Order matters: the node fetch runs first, then the catalog result fetch, then the
         // message table fetch. Postprocess reads each of their results by key.
         _tasks = new ArrayList(3);
         _tasks.add(new FetchAnalysisNodeTask(si, projectId, nodeId, assertNotUpdating));
         _tasks.add(new FetchAnalysisResultTask(si, _clone));
         _tasks.add(new FetchAnalysisResultMessageTableTask(si));
      }
      else
         throw new IllegalArgumentException("not a project node identifier: " + nodeId);
   }

   @Override
   protected List preprocess() throws WarrantyException
   {
      // The task list is handed over once and the field is cleared, so a second call returns null.
      List tmp = _tasks;
      _tasks = null;

      return tmp;
   }

   @Override
   protected Object postprocess(JobInterface job) throws WarrantyException
   {
      try
      {
         ProjectNode node = (ProjectNode)job.getInterTaskResult("itcSqlResult");

         // A data node, or a node that was not found, is returned as is, with no results attached.
         if (_nodeType.equals(ProjectNodeType.ANALYSIS_NODE) && (node != null))
         {
            // The cast holds because the node type was checked as ANALYSIS_NODE above.
            Analysis anal = ((AnalysisNode)node).getAnalysis();
            if (anal != null)
            {
               // The catalog result takes priority over the message table result when both exist.
               AnalysisResult result = (AnalysisResult)job.getInterTaskResult("itcSASCatalog");

               // No readable results on catalog, use results from analysis result message table
               if (result == null)
                  result = (AnalysisResult)job.getInterTaskResult("itcAnalResultMsgTable");

               // Set available result or set empty result
               if (result == null)
                  result = new AnalysisResult(new HashMap(0), new ArrayList(0));

               anal.setResult(result);
            }
         }

         return node;
      }
      catch (QueuingException e)
      {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
   }
}
