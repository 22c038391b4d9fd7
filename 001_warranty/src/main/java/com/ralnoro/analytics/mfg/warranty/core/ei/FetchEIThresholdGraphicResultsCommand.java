package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * FetchEIThresholdGraphicResultsCommand
 * This command retrieves the EI Alert (if necessary)
 * dynamically re-executes the SAS analysis code to generate the catalog entries (if necessary)
 * and retrieves the catalog entries for the THRESHOLD alert results of the EI run group.
 */
public class FetchEIThresholdGraphicResultsCommand extends BaseFetchEIGraphicResultsCommand {
   
   //Do not include user graphics section on thresholds

   /**
    * Class constructor.
    * @param si Session information object.
    * @param runGroupId The run group Id.
    * @param alertIds Alert IDs.
    * @param clone True if the graph is being cloned.
    */
   public FetchEIThresholdGraphicResultsCommand(SessionInfo si, ID runGroupId, List<ID> alertIds, boolean clone) {
      super(si, runGroupId, alertIds, false, clone);
   }


   @Override
   protected List<TaskInterface> preprocess() throws WarrantyException {

      ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();

      // The results list task is always queued, and always first.
      tasks.add(new FetchEIThresholdAlertResultsListTask(getSessionInfo(), this._alertOrganizerId, this._alertIds, getCloneGraphics()));
      
      // The accessible descriptors task is added only when info map security is enabled, and it
      // then comes after the results list task.
      if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
         tasks.add(new FetchAccessibleEIAlertGraphicDescriptorsTask(getSessionInfo()));
      }
      return tasks;
   }


}
