/*
 * Saves one AnalysisOptionTemplate as a one-task job. The constructor builds the SQL task at once,
 * and preprocess hands it to the job. When the job runs, the task creates an
 * AnalysisOptionTemplateWriter over the session's SQL utility and the supplied connection, and it
 * returns whatever saveAnalysisOptionTemplate returns. After the job, postprocess reads back the
 * inter-task result named "itcSqlResult" and returns it to the caller.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisOptionTemplateWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOptionTemplate;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
  * Command to save AnalysisOptionTemplate instances. Delegates functional work to
  * AnalysisOptionTemplateWriter method saveAnalysisOptionTemplate.
 */
public class SaveAnalysisOptionTemplateCommand extends BaseCommand
{
   private SaveAnalysisOptionTemplateTask _task = null;

   public SaveAnalysisOptionTemplateCommand(SessionInfo si, AnalysisOptionTemplate template)
   {
      super(si);
      _task = new SaveAnalysisOptionTemplateTask(si, template);
   }

   protected List<TaskInterface> preprocess() throws WarrantyException
   {
      List<TaskInterface> tasks = new ArrayList<TaskInterface>(1);
      tasks.add(_task);
      // Drops the command's reference so that the returned list is the only holder of the task. A
      // second preprocess call on the same command would put null in the list.
      _task = null;
      return tasks;
   }

   protected Object postprocess(JobInterface job) throws WarrantyException
   {
      Object result = null;
      try
      {
         // A QueuingException here is treated as a hard failure and is wrapped in a
         // WarrantyException, so callers only see WarrantyException.
         result = job.getInterTaskResult("itcSqlResult");
      }
      catch (QueuingException e)
      {
         /* hard error */
         throw new WarrantyException("Failed to retrieve results in postprocess",e);
      }
      return result;
   }


   /**
    * This is an inner class, not a static one, so each instance is tied to the command that built
    * it.
    */
   class SaveAnalysisOptionTemplateTask extends BaseSqlTask
   {
      private AnalysisOptionTemplate _template = null;

      protected SaveAnalysisOptionTemplateTask(SessionInfo si, AnalysisOptionTemplate template)
      {
         super(si);
         _template = template;
      }

      protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
      {
         AnalysisOptionTemplateWriter writer = new AnalysisOptionTemplateWriter(getSQLUtil(), dbx);
         // The writer works on the job's connection dbx rather than opening its own.
         return writer.saveAnalysisOptionTemplate(_template);
      }
   }
}
