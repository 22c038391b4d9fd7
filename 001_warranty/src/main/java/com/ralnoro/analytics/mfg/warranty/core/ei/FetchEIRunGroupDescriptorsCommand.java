package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetch the EI run group (an EI Analysis Folder) descriptors
 *
 * This command fetches the run group descriptors for an EIType and security settings.
 *
 * For non-admin users, these descriptors will contain only those EI Automated run groups with AUTO data perimeters 
 * matching the user's settings.
 *
 * Its Intent is to return those EI Automated run groups in which the user's settings permit him to work on a specific 
 * day. If no descriptors satisfy these conditions then none should be returned.
 *
 */
public class FetchEIRunGroupDescriptorsCommand extends BaseCommand {

   /**
    * Interim result name to store run group descriptors.
    */
   public static final String ITCPARAM_INTERNAL_RUN_GROUP_DESCRIPTORS = "eiInternal.runGroupDescriptors";

   /**
    * Must not be null, because preprocess calls equals on it before any other check.
    */
   private EIType _eiCategoryType;


   /**
    * Class constructor.
    * @param si The session information object.
    * @param eiCategoryType EI category type.
    */
   public FetchEIRunGroupDescriptorsCommand(SessionInfo si, EIType eiCategoryType) {
      super(si);

      this._eiCategoryType = eiCategoryType;
   }//end constructor


   /**
    * Create tasks to be executed in preprocessing.
    * @return A list of tasks to be submitted as a nested job during preprocessing.
    * @throws WarrantyException
    */
   @Override
   protected List preprocess() throws WarrantyException {

      ArrayList tasks = new ArrayList();

      // At most one task is added, so the shared result name is never written twice in one job.
      // Any type other than AUTOMATED, ANALYTICAL or THRESHOLD adds no task, and the job runs with
      // an empty list.
      if (this._eiCategoryType.equals(EIType.AUTOMATED)) {
         //fetch all EI Automated Run Group Descriptors
         tasks.add(new FetchEIAutomatedRunGroupDescriptorsTask(getSessionInfo()));
      }
      else if (this._eiCategoryType.equals(EIType.ANALYTICAL)) {
         //fetch all EI Analytical Run Group Descriptors
         tasks.add(new FetchEIAnalyticalRunGroupDescriptorsTask(getSessionInfo()));
      }
      else if (this._eiCategoryType.equals(EIType.THRESHOLD)) {
         //fetch all EI Threshold Run Group Descriptors
         tasks.add(new FetchEIThresholdRunGroupDescriptorsTask(getSessionInfo()));
      }

      return tasks;
   }//end preprocess


   /**
    * Get the EI run group descriptors.
    * @param job The controlling job object for this command.
    * @return The list of available run group descriptors.
    * @throws WarrantyException
    */
   @Override
   protected Object postprocess(JobInterface job) throws WarrantyException {

      List descriptors = null;

      try {
         // All three task classes return this same name from getResultName, so postprocess reads
         // one key whatever the category type was.
         descriptors = (List) job.getInterTaskResult(ITCPARAM_INTERNAL_RUN_GROUP_DESCRIPTORS);
      }
      catch (Exception ex) {
         // The broad catch also turns a ClassCastException from the cast above into a
         // WarrantyException.
         throw new WarrantyException("Failed to retrieve run group descriptors", ex);
      }

      return descriptors;
   }//end postprocess


   /**
    * This task will fetch the EI Automated run group descriptors according to the user's security settings (if any). 
    *
    */
   class FetchEIAutomatedRunGroupDescriptorsTask extends BaseSqlTask {

      /**
       * Class constructor
       * @param si Session information object.
       */
      public FetchEIAutomatedRunGroupDescriptorsTask(SessionInfo si) {
         // This is an inner, non-static class, so each task holds a reference to the enclosing
         // command as well as the session.
         super(si);
      }//end constructor


      /**
       * The name of the result to be stored in the interim store.
       * @return The name of the result to be stored in the interim store.
       */
      @Override
      public String getResultName() {
         // The other two tasks use the same name; changing it only here would hide this task's
         // result from postprocess.
         return ITCPARAM_INTERNAL_RUN_GROUP_DESCRIPTORS;
      }//end getResultName


      /**
       * Perform execution.
       * @param dbx Connection with which to perform sql
       * @return List of run group descriptors
       * @throws WarrantyException
       */
      @Override
      protected Object doExecute(Connection dbx) throws WarrantyException {

         // The list the reader returns is stored as the result unchanged, whether or not it is
         // empty.
         EIWorkspaceReader eiReader = new EIWorkspaceReader(getSQLUtil(), dbx);
         //retrieve run group descriptors
         List runGroupDescriptors = eiReader.getEIAutomatedRunGroupDescriptors();

         return runGroupDescriptors;
      }//end doExecute

   }


   /**
    * This task will fetch the EI Analytical run group descriptors according to the user's security settings (if any). 
    *
    */
   class FetchEIAnalyticalRunGroupDescriptorsTask extends BaseSqlTask {

      /**
       * Class constructor
       * @param si Session information object.
       */
      public FetchEIAnalyticalRunGroupDescriptorsTask(SessionInfo si) {
         super(si);
      }//end constructor


      /**
       * The name of the result to be stored in the interim store.
       * @return The name of the result to be stored in the interim store.
       */
      @Override
      public String getResultName() {
         // Must stay equal to the key postprocess reads.
         return ITCPARAM_INTERNAL_RUN_GROUP_DESCRIPTORS;
      }//end getResultName


      /**
       * Perform execution.
       * @param dbx Connection with which to perform sql
       * @return List of run group descriptors
       * @throws WarrantyException
       */
      @Override
      protected Object doExecute(Connection dbx) throws WarrantyException {

         EIWorkspaceReader eiReader = new EIWorkspaceReader(getSQLUtil(), dbx);
         //retrieve run group descriptors
         List runGroupDescriptors = eiReader.getEIAnalyticalRunGroupDescriptors();

         return runGroupDescriptors;
      }//end doExecute

   }


   /**
    * This task will fetch the EI Threshold run group descriptors according to the user's security settings (if any). 
    *
    */
   class FetchEIThresholdRunGroupDescriptorsTask extends BaseSqlTask {

      /**
       * Class constructor
       * @param si Session information object.
       */
      public FetchEIThresholdRunGroupDescriptorsTask(SessionInfo si) {
         super(si);
      }//end constructor


      /**
       * The name of the result to be stored in the interim store.
       * @return The name of the result to be stored in the interim store.
       */
      @Override
      public String getResultName() {
         // Must stay equal to the key postprocess reads.
         return ITCPARAM_INTERNAL_RUN_GROUP_DESCRIPTORS;
      }//end getResultName


      /**
       * Perform execution.
       * @param dbx Connection with which to perform sql
       * @return List of run group descriptors
       * @throws WarrantyException
       */
      @Override
      protected Object doExecute(Connection dbx) throws WarrantyException {

         EIWorkspaceReader eiReader = new EIWorkspaceReader(getSQLUtil(), dbx);
         //retrieve run group descriptors
         List runGroupDescriptors = eiReader.getEIThresholdRunGroupDescriptors();

         return runGroupDescriptors;
      }//end doExecute

   }

}
