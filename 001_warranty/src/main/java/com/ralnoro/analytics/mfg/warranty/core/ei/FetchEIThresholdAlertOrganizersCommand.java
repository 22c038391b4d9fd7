package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultRow;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds at most one alert organizer, which groups every threshold alert row read from
 * EITHRESHOLD_VIEW.
 */
public class FetchEIThresholdAlertOrganizersCommand extends BaseFetchEIAlertOrganizerDescriptorsCommand {


   public FetchEIThresholdAlertOrganizersCommand(SessionInfo si) {
      super(si, "EITHRESHOLD_VIEW");
   }


   /**
    * Create task(s) to be executed in the preprocess phase of this command. 
    * @return List of Task objects to be executed by the nested job in preprocessing.
    * @throws WarrantyException
    */
   @Override
   protected List<TaskInterface> preprocess() throws WarrantyException {

      ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>(1);

      // Two tasks are queued: the status types task and the inherited table metadata and rows
      // task. The inherited task is released once it is handed over.
      tasks.add(new FetchEIStatusTypesTask(getSessionInfo()));
      tasks.add(this._taskFetchTableMetadataAndRows);
      _taskFetchTableMetadataAndRows = null;

      return tasks;
   }


   @Override
   protected Object postprocess(JobInterface job) throws WarrantyException {
      List<EIAlertOrganizer> alertOrganizers = new ArrayList<EIAlertOrganizer>();

      try {
         // A missing metadata entry or a missing RUNDATE column fails with a NullPointerException,
         // which the catch below wraps.
         TableMetadata tableMeta = (TableMetadata) job.getInterTaskResult("itcParamTableMetadata");

         //retrieve run date column index.
         int dateIdx = tableMeta.getColumnMetadata("RUNDATE").getColumnIndex();
         
         @SuppressWarnings("unchecked")
         List<DefaultRow> retrievedRows = (List<DefaultRow>) job.getInterTaskResult("itcParamTableFullData");
      
         //Create a thresholds alert source if there are thresholds in place
         int thresholdAlertCount = (retrievedRows != null ? retrievedRows.size() : 0);
         // With no rows, or no row list at all, the returned list is empty rather than null.
         if(thresholdAlertCount > 0){
            //if there are thresholds in place then create a thresholds alert source holding 
            //all of them as children (alerts)
            DefaultRow row = retrievedRows.get(0);
            // Only the first row's run date is used. For example, three rows give one organizer
            // with both counts set to 3 and the date of the first row.
            Date runDate = row.getColumnValueAsDate(dateIdx);
            
            // The organizer ID is always "1".
            EIAlertOrganizer rgDesc = new EIAlertOrganizer(new ID("1"), EIType.THRESHOLD, 
                    RB.getStringResource("alerts.thresholdAlertOrganizerName.txt"), 
                    runDate, thresholdAlertCount, thresholdAlertCount);
            
            alertOrganizers.add(rgDesc);
         }
         
      }
      catch(Exception e){
         throw new WarrantyException(e);
      }

      return alertOrganizers;
   }//end postprocess

}
