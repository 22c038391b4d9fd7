package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;

/**
 * FetchEIWorkspaceRecordAndItsAnalysisTask
 * This is used for the purpose of locating the alert(s) for a given EI workspace record and then obtaining 
 * any necessary data for subsequent data retrieval and report code re-execution.
 */
public class FetchEIWorkspaceRecordAndItsAnalysisTask extends BaseSqlTask {
   
   /**
    * May be null at construction. In that case doExecute fills it from the interim store and keeps
    * that value for later runs.
    */
   private ID _eiId;

   /**
    * The class constructor.  
    * @param si The session information object.
    * @param eiId This is the EI workspace record ID (zp_id).
    */
   public FetchEIWorkspaceRecordAndItsAnalysisTask(SessionInfo si, ID eiId) {
      super(si);
      this._eiId = eiId;
   }//end constructor


   /*
    * Returns the EIAnalysis workspace record (or null if none was found).
    * Interim results posted by this task:
    * ::::itrIsAutoUpdateCreateNewReport [Object:Boolean] always true
    * ::::itcDataFilterId [Object:String] if a data filter is present
    * ::::EIAnalysis class name [Object:EIAnalysis] if the workspace record was found
    * ::::Analysis class name [Object:Analysis] if the workspace record was found
    */
   @Override
   protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
      // If no ID was given, it comes from itrReportIdForAnalysisId. The auto-update flag is posted
      // before the record is read, so the flag exists even when no record is found.
      EIAnalysisReader eiReader = new EIAnalysisReader(getSQLUtil(), dbx);

      //get the report ID here since the task is queued so NOT guaranteed to have it from the interim store.
      if(this._eiId == null){
         //go to the interim store
         this._eiId = (ID) getInterTaskResult("itrReportIdForAnalysisId");
      }

      //Post any "flags" to control results of query. 
      insertInterTaskResult("itrIsAutoUpdateCreateNewReport", new Boolean(true));

      //get the workspace record
      EIAnalysis eiWorkspaceRecord = eiReader.readEIAnalysis(this._eiId, false);

      // When no record exists, nothing else is posted and null is returned.
      if(eiWorkspaceRecord != null){
         //The data filter ID is used for purposes of re-instating the data query for re-generating the SAS
         //report on REGENERATE
         if(eiWorkspaceRecord.getDataFilterId() != null){
            
            // The status check runs only when a data filter is present. It throws before the
            // filter ID, the EIAnalysis or the Analysis is posted.
            if(AnalysisStatus.SUBMITTED.equals(eiWorkspaceRecord.getStatus()) || AnalysisStatus.UPDATING.equals(eiWorkspaceRecord.getStatus())){
               //Disallow the updating of the EI properties while work is in progress to avoid resulting inconsistent statuses. 
               throw new WarrantyException(ErrorCode.UPDATE_WHILE_UPDATING_ERROR);
            }
            
            //pass in a separate interim result for easier access by downstream tasks
            insertInterTaskResult("itcDataFilterId", eiWorkspaceRecord.getDataFilterId());
         }

         //add EIAnalysis  to ITC
         insertInterTaskResult(EIAnalysis.class.getName(), eiWorkspaceRecord);

         //get the Analysis object here too for uniformity
         AnalysisReader analReader = new AnalysisReader(getSQLUtil(), dbx);
         // The interim keys are fully qualified class names, so downstream tasks must look up
         // EIAnalysis and Analysis by class name.
         Analysis analysisTableRecord = analReader.readAnalysis(eiWorkspaceRecord.getCurrentAnalysisTableId());

         //add Analysis to ITC
         insertInterTaskResult(Analysis.class.getName(), analysisTableRecord);   	
      }

      // Null when no workspace record matched the ID.
      return eiWorkspaceRecord; 	
   }//end doExecute

}
