/*
 * Fetches the analytical alert organizers the session can access, with the EIAREPORTS table as the
 * base command's source. preprocess queues the inherited table metadata-and-rows task, then an
 * access filter for EIType.ANALYTICAL. postprocess returns the list stored under
 * itcFetchMySubscribedEIAlertKeysTask.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/** Command to fetch the analytical Emerging Issues alert organizers from the EIAREPORTS table.
 */
public class FetchEIAnalyticalAlertOrganizersCommand extends
    BaseFetchEIAlertOrganizerDescriptorsCommand {
  
  public FetchEIAnalyticalAlertOrganizersCommand(SessionInfo si) {
    super(si,"EIAREPORTS");
  }
  @Override
  protected List<TaskInterface> preprocess() throws WarrantyException {
    ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>(1);
    tasks.add(_taskFetchTableMetadataAndRows);
    // Cleared once queued, so preprocess must run only once; a second call would add a null task.
    _taskFetchTableMetadataAndRows= null;
    tasks.add(new FetchAccessibleEIAlertOrganizersTask(this.getSessionInfo(), EIType.ANALYTICAL));
    return tasks;
  }
  @Override
  protected Object postprocess(JobInterface job) throws WarrantyException {
    try {
      List runGroupDescriptors = (List)job.getInterTaskResult("itcFetchMySubscribedEIAlertKeysTask");
      return runGroupDescriptors;
    } catch (QueuingException e) {
      // A queue failure while reading the result becomes a WarrantyException that keeps the cause.
      throw new WarrantyException("Error while getting intertask result", e);
    }    
  }

}
