package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.Task;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAlertSubscriptionReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command to fetch the available subscriptions for an EI Threshold analysis in EI.
 *
 * For an EI Threshold analysis that has not yet been performed, this command is called in order to 
 * obtain a list of the other run group based analyses that the user can subscribe 
 * an EI Threshold analysis to. 
 * Then, the user selects the above analyses to form the "subscriptions" for a new EI Threshold 
 * analysis that will be created according.
 * 
 */
public class FetchEIAvailableSubscriptionsCommand extends BaseCommand {

   /**
    * Type and run group are stored as given and handed unchanged to the task; neither is checked
    * for null here.
    */
   private EIType _type;
   private ID _runGroupId;


   /**
    * Class constructor.
    * @param si Session information object.
    * @param type EI Analysis Type.
    * @param runGroupId The RunGroup ID.
    */
   public FetchEIAvailableSubscriptionsCommand(SessionInfo si, EIType type, ID runGroupId) {
      super(si);

      this._type = type;
      this._runGroupId = runGroupId;
   }


   /**
    * Create tasks to be executed during preprocessing.
    * @return A list of tasks to be submitted as a nested job during preprocessing.
    * @throws WarrantyException
    */
   @Override
   protected List preprocess() throws WarrantyException {
      // Exactly one task is submitted, so the single SQL result in the interim store can only come
      // from it.
      List<Task> tasks = new ArrayList<Task>(1);
      tasks.add(new FetchEIAvailableSubscriptionsTask(getSessionInfo(), this._type, this._runGroupId));
      return tasks;
   }//end preprocess


   /**
    * Get the list of available subscriptions (run group based analyses).
    * @param job The controlling job object for this command.
    * @return The list of available subscriptions.
    * @throws WarrantyException
    */
   @Override
   protected Object postprocess(JobInterface job) throws WarrantyException {
      Object result = null;
      try {
         // The task does not override getResultName, so this key has to match the name BaseSqlTask
         // stores its result under; if the two differ, postprocess reads the wrong entry.
         result = job.getInterTaskResult("itcSqlResult");
      }
      catch (QueuingException qex) {
         // A queue failure is rethrown as a WarrantyException with the original as cause, which is
         // the only checked exception this method declares.
         throw new WarrantyException("Failed to retrieve results in postprocess", qex);
      }

      return result;
   }//end postprocess


   /**
    * Private EI task to fetch the available subscriptions (run group based analyses) of a given type.
    * Available subscriptions are those eligible as "source" analyses that an EI Threshold analysis can
    * subscribe to. The list of available subscriptions will be a subset of all of the like based analyses
    * (e.g. only view analyses belonging to the given run group if such data perimeter security is defined)   
    * (Note this is only used for the EI Threshold Analysis)
    *
    */
   private static class FetchEIAvailableSubscriptionsTask extends BaseSqlTask {

      private EIType _type;
      private ID _runGroupId;


      @Override
      public boolean assignInfoMapForSecurity() {
         //needed because we want the data perimeter security values dynamically applied to this task's sql
         return true;
      }


      /**
       * Class constructor.
       * @param si Session information object.
       * @param type EI Analysis Type.
       * @param runGroupId The RunGroup ID.
       */
      protected FetchEIAvailableSubscriptionsTask(SessionInfo si, EIType type, ID runGroupId) {
         super(si);

         this._type  = type;
         this._runGroupId = runGroupId;
      }//end constructor


      /**
       * Unlike the alert group reader call, this call also passes the session information along
       * with the type and run group.
       */
      @Override
      protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
         EIAlertSubscriptionReader reader = new EIAlertSubscriptionReader(getSQLUtil(), dbx);
         return reader.getAvailableAlertSubscriptions(getSessionInfo(), this._type, this._runGroupId);
      }//end doExecute

   }

}
