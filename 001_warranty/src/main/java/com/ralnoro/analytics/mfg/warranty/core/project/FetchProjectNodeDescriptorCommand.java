package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * FetchProjectNodeDescriptorCommand retrieves project node descriptors given
 * a filter of node attributes. Internally, this command delegates to a single
 * task.
 */
public class FetchProjectNodeDescriptorCommand extends BaseCommand
{
   /**
    * Set by the constructor and cleared by preprocess, so the task is handed to the job only once.
    */
   private BaseSqlTask _task;

   /**
    * Creates a FetchProjectNodeDescriptorCommand.
    *
    * @param si  session info
    * @param af attribute filter for selecting project node descriptors
    *
    */
   public FetchProjectNodeDescriptorCommand(SessionInfo si,
      ProjectNodeAttributeFilter af)
   {
      super(si);

      _task = new FetchProjectNodeDescriptorByAttributeTask(si, af);
   }

   @Override
   protected List preprocess() throws WarrantyException
   {
      ArrayList tasks = new ArrayList(1);
      tasks.add(_task);
      // The field is cleared after the task is handed over, so the command keeps no reference to
      // it once queued.
      _task = null;

      return tasks;
   }

   @Override
   protected Object postprocess(JobInterface job) throws WarrantyException
   {
      Collection result = null;
      try
      {
         result = (Collection)job.getInterTaskResult("itcSqlResult");
         // Callers always receive a List; any other Collection returned by the task is copied into
         // an ArrayList.
         if (!(result instanceof List))
            result = new ArrayList(result);

         return result;
      }
      catch (QueuingException e)
      {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
   }

   /**
    * FetchProjectNodeDescriptorByAttributeTask retrieves project node descriptors
    * given a filter of node attributes.
    */
   static class FetchProjectNodeDescriptorByAttributeTask extends BaseSqlTask
   {
      private ProjectNodeAttributeFilter _attrFilter;

      /**
       * Constructor for FetchProjectNodeDescriptorByAttributeTask.
       *
       * @param si  session info
       * @param af attribute filter for selecting project node descriptors
       *
       */
      public FetchProjectNodeDescriptorByAttributeTask(SessionInfo si,
         ProjectNodeAttributeFilter af)
      {
         super(si);

         // The filter is required, and null is rejected at construction rather than when the task
         // executes.
         if (af == null)
            throw new IllegalArgumentException("null attribute filter");

         _attrFilter = af;
      }

      @Override
      protected Object doExecute(Connection dbx) throws WarrantyException
      {
         // The reader runs on the connection given to this task, and its return value becomes the
         // task result.
         ProjectNodeDescriptorReader reader = new ProjectNodeDescriptorReader(getSQLUtil(), dbx);
         return reader.readProjectNodeDescriptors(_attrFilter);
      }
   }
}
