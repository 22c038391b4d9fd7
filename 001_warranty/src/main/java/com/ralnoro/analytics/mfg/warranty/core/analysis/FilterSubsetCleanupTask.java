/*
 * Runs the stored-process driver with module UTIL_DELETEDATASELSUBSET to clean up data-selection
 * filter library objects. Unlike DeleteAnalysisResultTask, it inserts its single s_module value as
 * an inter-task result in the constructor, so the value is in place from construction on and is
 * not removed afterwards.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;

/**
 * Run stored process cleanup data selection filter library objects.
 */

public class FilterSubsetCleanupTask extends TaskStoredProcess
{
   // Parameters to stored process
   private static final String    MODULE_PARAM_NAME  = "s_module";
   private static final String    MODULE_PARAM_VALUE = "UTIL_DELETEDATASELSUBSET";
   private static final String[]  STP_PARAM_NAMES    = { MODULE_PARAM_NAME };


   public FilterSubsetCleanupTask( JobInterface owningJob )  throws QueuingException
   {
      super( owningJob, Configuration.SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES, true, false );
       insertInterTaskResult( MODULE_PARAM_NAME, MODULE_PARAM_VALUE );
   }

}
