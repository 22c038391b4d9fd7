/*
 * SQL task that reads the catalog attributes for a set of alerts of one automated run group and
 * returns them as a map named eiInternal.catalogAttributes. FetchEIAutomatedAlertResultsListTask
 * looks entries up in that map by each alert id's internal string, so this task has to run before
 * it.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class FetchEIAutomatedAlertCatalogFindingAttributesTask extends BaseSqlTask {

  private ID _runGroupId;
  private List _alertIds;

  public FetchEIAutomatedAlertCatalogFindingAttributesTask(SessionInfo si, ID runGroupId, List alertIds) {
    super(si);
    _runGroupId = runGroupId;
    _alertIds = alertIds;
  }

  public String getResultName() {
    return "eiInternal.catalogAttributes";
  }

  protected Object doExecute(Connection dbx) throws WarrantyException {

    EIWorkspaceReader eiReader = new EIWorkspaceReader(getSQLUtil(), dbx);
    // The reader works on the connection the base task passes to doExecute; the map is returned
    // unchanged as the task result.
    Map catalogAttrs = eiReader.getAutomatedCalalogAttributesForAlerts(_runGroupId, _alertIds);

    return(catalogAttrs);
  }
}
