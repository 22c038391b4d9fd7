package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PersistAnalyzeSubsetCommand creates a new subset data set and attaches the dependent
 * analyses.
 */
public class PersistAnalyzeSubsetCommand extends BaseCommand
{
   // Tasks
   private PersistSubsettingDataNodeTask _persistSubsettingDNTask;
   private PersistProjectNodeTask _persistProjectNodeTask;
   private boolean _analyzeSeparately;

   /**
    * Constructor for PersistAnalyzeSubsetCommand.
    *
    * @param si  session info
    * @param projectId project ID
    * @param analysisId analysis ID
    * @param dType drill type for the subset
    * @param drillIndices drill indices for the subset
    * @param analysisNodes Analysis nodes for the subset
    * @param analyzeSeparately boolean flag describing if the children should be analyzed separately
    */
   public PersistAnalyzeSubsetCommand(SessionInfo si, ID projectId, ID analysisId,
      DrillType dType,  List drillIndices, Collection analysisNodes, boolean analyzeSeparately)
   {
      super(si);

      // The same flag goes to both tasks, so the subset IDs produced and the analysis nodes
      // persisted agree on grouped versus separate subsets.
      _analyzeSeparately = analyzeSeparately;
      _persistSubsettingDNTask = new PersistSubsettingDataNodeTask(si, projectId, analysisId,
         dType, drillIndices, analyzeSeparately);
      _persistProjectNodeTask = new PersistProjectNodeTask(si, analysisNodes, _analyzeSeparately);
   }

   @Override
   protected List preprocess() throws WarrantyException
   {
      ArrayList tasks = new ArrayList(1);
      // The subsetting task must run before the node task, which reads the subsetting task's
      // composite result to find the new subset data node and filter IDs.
      tasks.add(_persistSubsettingDNTask);

      tasks.add(_persistProjectNodeTask);

      return tasks;
   }

   @Override
   protected Object postprocess(JobInterface job) throws WarrantyException
   {
      // The returned map is keyed by the fully qualified class names of the two tasks.
      Map result = new HashMap();
      try
      {
         // Results are read through the task objects, under their class names, rather than from
         // the job.
         PersistSubsettingDataNodeTask.CompositeResult interimResult = (PersistSubsettingDataNodeTask.CompositeResult)
            _persistSubsettingDNTask.getInterTaskResult(PersistSubsettingDataNodeTask.class.getName());

         // The shape of this entry depends on the flag: a list of subset node IDs when analyzed
         // separately, otherwise a single subset node ID.
         if (_analyzeSeparately)
            result.put(PersistSubsettingDataNodeTask.class.getName(), interimResult.getListOfSubsetNodeIds());
         else
            result.put(PersistSubsettingDataNodeTask.class.getName(), interimResult.getSubsetNodeId());

         Object analNodeIds = _persistProjectNodeTask.getInterTaskResult(PersistProjectNodeTask.class.getName());
         result.put(PersistProjectNodeTask.class.getName(), analNodeIds);

         return result;
      }
      catch (QueuingException e)
      {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
   }
}
