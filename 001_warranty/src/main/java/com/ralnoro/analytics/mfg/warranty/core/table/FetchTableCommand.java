package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ColumnSortOrder;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RowKey;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads table data through one task chosen by the constructor. A page number or a row key produces
 * a FetchTablePageTask, read under "itcSqlResult". The sort-only form produces a
 * FetchTableFullTask, read under "itcParamTableFullData". preprocess submits the task, and
 * postprocess fetches whatever the finished job holds under the chosen key.
 */
public class FetchTableCommand extends BaseCommand
{
   private BaseSqlTask _task;
   /**
    * This key must match the key the chosen task's output is stored under. Only the full-table
    * constructor changes it.
    */
   private String _resultKey = "itcSqlResult";
   public FetchTableCommand(SessionInfo si, TableMetadata tableMeta, TableFilter tableFilter, ColumnSortOrder sortOrder, int pageToReturn, int serverType)
   {
      super(si);
      // Page bounds are checked by FetchTablePageTask's constructor, so an out-of-range page fails
      // with IndexOutOfBoundsException when this command is created.
      _task = new FetchTablePageTask(si, tableMeta, tableFilter, sortOrder, new Integer(pageToReturn), serverType);
   }
   
   public FetchTableCommand(SessionInfo si, TableMetadata tableMeta, TableFilter tableFilter, ColumnSortOrder sortOrder, RowKey rowKey, int serverType)
   {
      super(si);
      _task = new FetchTablePageTask(si, tableMeta, tableFilter, sortOrder, rowKey, serverType);
   }
   
   public FetchTableCommand(SessionInfo si, TableMetadata tableMeta, TableFilter tableFilter, ColumnSortOrder sortOrder, int serverType)
   {
      super(si);
      // The key is switched before the task is built, so postprocess reads the full row data
      // rather than a single page.
      _resultKey = "itcParamTableFullData";
      _task = new FetchTableFullTask(si, tableMeta, tableFilter, sortOrder, serverType);
   }
   
   @Override
   protected List preprocess()
         throws WarrantyException
   {
      ArrayList tasks = new ArrayList(1);
      tasks.add(_task);
      // The field is not cleared here, so the command keeps its reference to the submitted task.
      return tasks;
   }

   @Override
   protected Object postprocess(JobInterface job)
         throws WarrantyException
   {
      Object result = null;
      try 
      {
         result = job.getInterTaskResult(_resultKey);
      } 
      catch (QueuingException e)
      {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
      return result;
   }
}
