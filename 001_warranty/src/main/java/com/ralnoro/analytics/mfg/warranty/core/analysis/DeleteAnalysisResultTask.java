/*
 * Runs a synchronous stored process that deletes analysis files, passing it a module name and a
 * comma-separated list of analysis ids. The ids come from a constructor, or, if none were given,
 * from the job's inter-task result stored under this class's name.
 * defineJustInTimeInterTaskResults publishes both parameter values under the stored-process
 * parameter names. removeJustAfterTimeInterTaskResults takes them out again and logs a failure
 * instead of throwing it.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;

import java.util.Collection;
import java.util.HashSet;

/**
 * Execute a stored process that reads in one or more analysis ids and deletes the analysis files from the server.
 *
 */
public class DeleteAnalysisResultTask extends BaseSynchronousStoredProcessTask
{
      // Parameters to stored process
   private static final String MODULE_PARAM_NAME = "s_module";
   /**
    * Value sent as s_module. It is inserted on every call to defineJustInTimeInterTaskResults, not
    * in a constructor.
    */
   private static final String    MODULE_PARAM_VALUE = "UTIL_DELETEANALYSISFILES";
   private static final String ANALYSIS_ID_LIST_PARAM_NAME = "p_analysisID";
   /**
    * Parameter names handed to the base task; their values are supplied as inter-task results
    * under these same names.
    */
   private static final String[] STP_PARAM_NAMES = { MODULE_PARAM_NAME, ANALYSIS_ID_LIST_PARAM_NAME };

   /**
    * Ids to delete. This stays null when the task is built without ids or with a null or empty
    * collection, and execution then falls back to the inter-task result.
    */
   private Collection _analIds = null;

   public DeleteAnalysisResultTask( SessionInfo si) throws QueuingException
   {
      super( si, Configuration.SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES );
   }

   /**
    * Constructor with collection of analysis ids to delete.
    */
   public DeleteAnalysisResultTask( SessionInfo si, Collection analIds ) throws QueuingException
   {
      this( si );

      // An empty collection is treated like null, so the inter-task fallback still applies.
      if( analIds != null && !analIds.isEmpty() )
         _analIds = analIds;

   }

   /**
    * Constructor with one analysis id.
    */
   public DeleteAnalysisResultTask( SessionInfo si, ID analId ) throws QueuingException
   {
      this( si );

      if( analId != null )
      {
         _analIds = new HashSet(1);
         _analIds.add( analId );
      }

   }

   public void defineJustInTimeInterTaskResults() throws QueuingException
   {
      insertInterTaskResult( MODULE_PARAM_NAME, MODULE_PARAM_VALUE );
      // Fallback source: a Collection that a preceding task stored under this class's fully
      // qualified name. If that is also absent, no id list parameter is inserted at all.
      if( _analIds == null )
         _analIds = (Collection)getInterTaskResult( DeleteAnalysisResultTask.class.getName() );

      if( _analIds != null )
      {
         // For example, a collection holding ids A and B is joined into the single value A,B.
         String analIdListStr
            = TextFormatter.createDelineatedListStringFromCollection( _analIds, "," );
         insertInterTaskResult( ANALYSIS_ID_LIST_PARAM_NAME, analIdListStr );
      }

   }

   public void removeJustAfterTimeInterTaskResults()
   {
      try
      {
         // Both removals share one try, so if the first throws, the second is skipped. The
         // Exception is only logged, not rethrown.
         removeInterTaskResult(MODULE_PARAM_NAME);
         removeInterTaskResult(ANALYSIS_ID_LIST_PARAM_NAME);
      }
      catch (Exception e)
      {
         _logger.error("Failed to remove after-execution inter-task results: " + e.getLocalizedMessage());
      }
   }

}
