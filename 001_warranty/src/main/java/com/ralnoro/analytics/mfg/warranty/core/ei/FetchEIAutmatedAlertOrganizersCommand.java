/*
 * Fetches the automated Emerging Issues run groups the session can access, with EIRunGroups as the
 * base command's source table. preprocess queues the inherited table metadata-and-rows task, then
 * an access filter for EIType.AUTOMATED. postprocess returns the list found under
 * itcFetchMySubscribedEIAlertKeysTask, the same result name the analytical command reads.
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

/** Command to fetch the automated Emerging Issues run groups (alert organizers) from the EIRunGroups table.
 */
public class FetchEIAutmatedAlertOrganizersCommand extends
    BaseFetchEIAlertOrganizerDescriptorsCommand {

  /**
   * Source table name handed to the base command.
   */
  private static final String RUNGROUP_TABLE_NAME_EIAUTOMATED ="EIRunGroups";
  
  public FetchEIAutmatedAlertOrganizersCommand(SessionInfo si) {
    super(si,RUNGROUP_TABLE_NAME_EIAUTOMATED);
  }
  @Override
  protected List<TaskInterface> preprocess() throws WarrantyException {
    ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>(1);
    tasks.add(_taskFetchTableMetadataAndRows);
    // Cleared once queued, so preprocess must run only once per command.
    _taskFetchTableMetadataAndRows=null;
    tasks.add(new FetchAccessibleEIAlertOrganizersTask(this.getSessionInfo(), EIType.AUTOMATED));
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
