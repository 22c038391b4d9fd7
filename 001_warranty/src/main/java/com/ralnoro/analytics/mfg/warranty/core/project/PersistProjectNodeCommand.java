package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * PersistProjectNodeCommand persists a project node to the repository.
 */
public class PersistProjectNodeCommand extends BaseCommand
{
   // Task to run
   private PersistProjectNodeTask _task;

   /**
    * Constructor for PersistProjectNodeCommand.
    *
    * @param si  session info
    * @param node the project node to persist to the repository
    *
    */
   public PersistProjectNodeCommand(SessionInfo si, ProjectNode node)
   {
      super(si);
      // Single-node form; the task rejects a null node.
      _task = new PersistProjectNodeTask(si, node);
   }

   /**
    * Constructor for PersistProjectNodeCommand with associated dependent analysis.
    *
    * @param si  session info
    * @param analysisNodes the collection of analysis nodes to persist to the repository
    *
    */
   public PersistProjectNodeCommand(SessionInfo si, Collection analysisNodes)
   {
      super(si);
      // Collection form; the task rejects a null or empty collection and persists the nodes as a
      // group, with analyzeSeparately false.
      _task = new PersistProjectNodeTask(si, analysisNodes);
   }

   @Override
   protected List preprocess() throws WarrantyException
   {
      ArrayList tasks = new ArrayList(1);
      tasks.add(_task);
      // The task is handed over once, and the field is cleared after queuing.
      _task = null;

      return tasks;
   }

   @Override
   protected Object postprocess(JobInterface job) throws WarrantyException
   {
      try
      {
         // Returns whatever the node task produced, read back under this key.
         return job.getInterTaskResult("itcSqlResult");
      }
      catch (QueuingException e)
      {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
   }
}
