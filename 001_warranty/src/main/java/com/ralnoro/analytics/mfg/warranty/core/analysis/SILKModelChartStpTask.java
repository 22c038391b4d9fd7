package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.storedproc.Result;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

import java.util.Iterator;
import java.util.Map;

/**
  * Stored process task to extract SILK model information as requested in called context.
 */
public class SILKModelChartStpTask extends BaseSynchronousStoredProcessTask
{
   static final String MODULE_PARAM_NAME = "s_module";

   /** empty array as hint for toArray method */
   private static String[] PARAM_TYPE_ARRAY = {};

   private Map<String, String> _paramMap = null;

   public SILKModelChartStpTask(SessionInfo si, Map<String, String> paramMap)
   {
      // The parameter names are fixed here from the map's keys. The empty hint array makes toArray
      // allocate a new array sized to the map.
      super(si, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(),
         paramMap.keySet().toArray(PARAM_TYPE_ARRAY));
      _paramMap = paramMap;
   }

   public String getResultName()
   {
      // This particular STP has no results; the string here is arbitrary
      return "itcParamIgnore";
   }

   /**
    * Each entry is published as an inter-task result under the same name that was passed to the
    * constructor. The map is read live here, so entries added after construction are published but
    * were never passed as names.
    */
   public void defineJustInTimeInterTaskResults() throws QueuingException
   {
      Iterator<Map.Entry<String, String>> paramEntries = _paramMap.entrySet().iterator();
      while(paramEntries.hasNext())
      {
         final Map.Entry<String, String> pEntry = paramEntries.next();
         // pEntry.getKey() is param name, pEntry.getValue() is param value.
         insertInterTaskResult(pEntry.getKey(), pEntry.getValue());
      }
   }

   /**
    * Removes the same names that were inserted before execution. A failure is only logged, so
    * cleanup never fails the task.
    */
   public void removeJustAfterTimeInterTaskResults()
   {
      try
      {
         Iterator<String> paramNames = _paramMap.keySet().iterator();
         while(paramNames.hasNext())
         {
            removeInterTaskResult(paramNames.next());
         }
      }
      catch (Exception e)
      {
         _logger.error("Failed to remove after-execution inter-task results: " + e.getLocalizedMessage());
      }
   }

   protected void doHandleResults(Result[] results) throws RunningException
   {
      /* Nothing to do because no IT results are generated */
   }

}
