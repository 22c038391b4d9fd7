package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads threshold alerts from EITHRESHOLD_VIEW.
 */
public class FetchEIThresholdAlertsCommand extends BaseFetchEIAlertsCommand {

   public FetchEIThresholdAlertsCommand(SessionInfo si, EITableDescriptor tableDefnAlerts) {
      super(si, tableDefnAlerts, "EITHRESHOLD_VIEW");
   }


   /**
    * Create task(s) to be executed in the preprocess phase of this command. 
    * @return List of Task objects to be executed by the nested job in preprocessing.
    * @throws WarrantyException
    */
   @Override
   protected List<TaskInterface> preprocess() throws WarrantyException {

      ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>(1);

      // The status task is queued before the metadata task. Each field is cleared after it is
      // handed over, so a second preprocess call would add null entries.
      tasks.add(this._taskFetchEIAlertStati);
      _taskFetchEIAlertStati = null;

      tasks.add(this._taskFetchTableMetadata);
      _taskFetchTableMetadata = null;

      return tasks;
   }//end preprocess

}
