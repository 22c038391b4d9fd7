/*
 * Queues the two tasks that fetch graphics for the alerts of an automated run group. The catalog
 * attributes task goes first, because FetchEIAutomatedAlertResultsListTask reads its
 * eiInternal.catalogAttributes map and fails for any alert missing from it.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class FetchEIAutomatedGraphicResultsCommand extends BaseFetchEIGraphicResultsCommand {

  public FetchEIAutomatedGraphicResultsCommand(SessionInfo si, ID runGroupId, List<ID> alertIds, boolean getBaselineGraphics,boolean clone) {
    super(si, runGroupId, alertIds, getBaselineGraphics, clone);
  }

  protected List<TaskInterface> preprocess() throws WarrantyException {


    ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();

    tasks.add(new FetchEIAutomatedAlertCatalogFindingAttributesTask(getSessionInfo(), _alertOrganizerId, _alertIds));

    // Only the results task receives the clone flag; both tasks share the run group id and alert
    // id list.
    tasks.add(new FetchEIAutomatedAlertResultsListTask(getSessionInfo(), _alertOrganizerId, _alertIds, _getBaselineGraphics, getCloneGraphics()));

    return(tasks);
  }
}
