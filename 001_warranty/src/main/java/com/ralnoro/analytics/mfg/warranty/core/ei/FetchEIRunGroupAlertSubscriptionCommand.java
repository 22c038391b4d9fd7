package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAlertSubscriptionReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Command to fetch the available subscription(s) for an EI Alert GROUP. 
 * This is only applicable for EI Analytical and EI Threshold alert GROUPS
 * It is not fetching anything for EI Automated since it does not use subscriptions.
 * 
 */
public class FetchEIRunGroupAlertSubscriptionCommand extends BaseCommand {

   /**
    * Built once in the constructor and released in preprocess; it is null from then on.
    */
   private FetchEIAlertSubscriptionsTask _task;


   /**
    * Class constructor.
    * @param si The session information object.
    * @param eiType The EI Analysis Type (EIType [INT:EI_ANALYTICAL, THRESHOLD]).
    * @param runGroupId The RunGroup ID of the analysis.
    * @param userUniqueName User's unique name.
    * @param locale The user locale.
    */
   public FetchEIRunGroupAlertSubscriptionCommand(SessionInfo si, EIType eiType, ID runGroupId, String userUniqueName, Locale locale) {
      super(si);

      // All constructor arguments are captured in the task here, including a locale that may be
      // null; the command keeps no other copy of them.
      _task = new FetchEIAlertSubscriptionsTask(si, eiType, runGroupId, userUniqueName, locale);
   }//end constructor


   /**
    * Create list of task to execute during preprocess phase of job.
    * @return A list of tasks to be submitted as a nested job during preprocessing.
    * @throws WarrantyException
    */
   @Override
   protected List preprocess() throws WarrantyException {
      ArrayList tasks = new ArrayList(1);
      tasks.add(_task);
      // Clearing the field hands the task over to the job; a second preprocess call would add a
      // null entry.
      _task = null;
      return tasks;
   }//end preprocess


   /**
    * Get the list of available alert subscriptions.
    * @param job The controlling job object for this command.
    * @return The list of available subscriptions (as an EIAlertSubscriptionHolder).
    * @throws WarrantyException
    */
   @Override
   protected Object postprocess(JobInterface job) throws WarrantyException {

      EIAlertSubscriptionHolder result = null;
      // This task does not override getResultName either, so the key must match the BaseSqlTask
      // default name. The cast assumes the reader returned an EIAlertSubscriptionHolder.
      try {
         //retrieve the result of the sql directly from the interim store
         result = (EIAlertSubscriptionHolder) job.getInterTaskResult("itcSqlResult");
      }
      catch (QueuingException qex) {
         throw new WarrantyException("Failed to retrieve alert subscriptions in postprocess", qex);
      }
      return result;
   }//end postprocess


   /**
    * FetchEIAlertSubscriptionsTask.java
    * EI task to fetch the available subscriptions (which are other analyses within the current 
    * workspace folder) that an EI Alert Group analysis can subscribe to.
    * 
    */
   static class FetchEIAlertSubscriptionsTask extends BaseSqlTask {

      private EIType type;
      private ID runGroupId;
      private String _userUniqueName;
      private Locale _locale;

      /**
       * Class constructor.
       * @param si Session information object.
       * @param eiType EI Analysis Type.
       * @param runGroupId The RunGroup ID.
       * @param userUniqueName The user unique name.
       * @param locale The Locale instance for this user. (may be null if used for setup of thresholds)
       *
       */
      protected FetchEIAlertSubscriptionsTask(SessionInfo si, EIType eiType, ID runGroupId, String userUniqueName, Locale locale) {
         super(si);

         this.type = eiType;
         this.runGroupId = runGroupId;
         this._userUniqueName = userUniqueName;
         this._locale = locale;
      }//end constructor


      @Override
      public boolean assignInfoMapForSecurity() {
         //needed because we want the data perimeter security values dynamically applied to this task's sql
         return true;
      }


      @Override
      protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {

         EIAlertSubscriptionReader reader = new EIAlertSubscriptionReader(getSQLUtil(), dbx);
         // A null locale is passed to the reader unchanged.
         EIAlertSubscriptionHolder holder = reader.getAlertSubscriptions(type, runGroupId, this._userUniqueName, this._locale);
         return holder;
      }//end doExecute

  }

}
