/*
 * Runs one FetchEmbeddedTableMetadataTask, which is built with the caller's paging flag, and
 * returns the metadata that task stores under "itcParamTableMetadata". preprocess hands the single
 * task to the job and clears the field. postprocess then reads the result from the finished job,
 * wrapping any queuing failure in WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;

import java.util.ArrayList;
import java.util.List;

public class FetchEmbeddedTableMetadataCommand extends BaseCommand
{
   private FetchEmbeddedTableMetadataTask _task;
   
   public FetchEmbeddedTableMetadataCommand(SessionInfo si, TableDescriptor td, String tableMetadataNameName, boolean doPaging)
   {
      super(si);
      _task = new FetchEmbeddedTableMetadataTask(si, td, tableMetadataNameName, doPaging);
   }   
   
   @Override
   protected List preprocess()
         throws WarrantyException
   {
      ArrayList tasks = new ArrayList(1);
      tasks.add(_task);
      // The reference is dropped once the job owns the task, so calling preprocess again would
      // yield a list holding null.
      _task = null;  
      return tasks;
   }

   @Override
   protected Object postprocess(JobInterface job)
         throws WarrantyException
   {
      Object result = null;
      try 
      {
         result = job.getInterTaskResult("itcParamTableMetadata");
      } 
      catch (QueuingException e)
      {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
      return result;
   }
}
