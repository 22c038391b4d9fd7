package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one FetchTableMetadataTask, built from either a table descriptor or existing table metadata
 * together with a filter and server type. It returns the value found under "itcParamTableMetadata"
 * in the finished job. preprocess hands over the only task and then drops the command's reference.
 * postprocess turns any QueuingException into a WarrantyException, keeping the original as the
 * cause.
 */
public class FetchTableMetadataCommand extends BaseCommand
{
   private FetchTableMetadataTask _task;
   
   
   public FetchTableMetadataCommand(SessionInfo si, TableDescriptor td, TableFilter tf, int serverType)
   {
      super(si);
      _task = new FetchTableMetadataTask(si, td, tf, serverType);
   }   
   
   public FetchTableMetadataCommand(SessionInfo si, TableMetadata tm, TableFilter tf, int serverType)
   {
      super(si);
      _task = new FetchTableMetadataTask(si, tm, tf, serverType);
   }   
   
   @Override
   protected List preprocess()
         throws WarrantyException
   {
      ArrayList tasks = new ArrayList(1);
      tasks.add(_task);
      // Once the job holds the task, the command no longer keeps it, so a repeated preprocess call
      // would return a list holding null.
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
