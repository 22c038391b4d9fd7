/*
 * Queues the two tasks that fetch graphics for analytical Emerging Issues alerts. The catalog
 * finding attributes for the given alerts come first, then the per-alert results list. Both read
 * the organizer id, alert ids and baseline flag kept by the base command.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class FetchEIAnalyticGraphicResultsCommand extends BaseFetchEIGraphicResultsCommand {

  public FetchEIAnalyticGraphicResultsCommand(SessionInfo si, ID alertOrganizerId, List<ID> alertIds, boolean getBaselineGraphics, boolean clone) {
    super(si, alertOrganizerId, alertIds, getBaselineGraphics, clone);
  }

  protected List<TaskInterface> preprocess() throws WarrantyException {

    ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();

    tasks.add(new FetchEIAnalyticAlertCatalogFindingAttributesTask(getSessionInfo(), _alertOrganizerId, _alertIds, _getBaselineGraphics));
    // Only this task also receives the clone flag.
    tasks.add(new FetchEIAnalyticAlertResultsListTask(getSessionInfo(), _alertOrganizerId, _alertIds, _getBaselineGraphics,getCloneGraphics()));

    return(tasks);
  }
}
