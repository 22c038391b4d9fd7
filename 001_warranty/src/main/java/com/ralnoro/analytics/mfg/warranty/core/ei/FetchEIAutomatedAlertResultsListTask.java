/*
 * Builds one graphics descriptor per alert of an automated Emerging Issues run group, in the order
 * of the given alert ids. It reads the eiInternal.catalogAttributes map left by the catalog
 * attributes task queued before it. For each alert it sets the baseline flag on that alert's
 * attributes and asks the base catalog task for the analysis result.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Fetches the graphic analysis results for each alert of an automated Emerging Issues run group.
 */
public class FetchEIAutomatedAlertResultsListTask extends BaseEISASCatalogTask {

  private List _alertIds;
  private boolean _getBaselineGraphics; 

  public FetchEIAutomatedAlertResultsListTask(SessionInfo si, ID alertOrganizerId, List alertIds, boolean getBaselineGraphics,boolean clone) {
    super(si, alertOrganizerId, clone);
    _alertIds = alertIds;
    _getBaselineGraphics = getBaselineGraphics;
  }

  public String getResultName() {
    return "eiInternal.finalGraphicResults";
  }

  protected Object doExecute() throws WarrantyException {

    List results = new ArrayList();

    try {
      
      Map attributes = (Map)getInterTaskResult("eiInternal.catalogAttributes");

      for (int alertIdx = 0; alertIdx < _alertIds.size(); alertIdx++) {

        ID alertId = (ID)_alertIds.get(alertIdx);
        String alertIdStr = alertId.getInternalRep();
        // Map keys are internal id strings, not ID objects; an alert with no entry stops the whole
        // task.
        EICatalogAttributes catAttrs = (EICatalogAttributes)attributes.get(alertIdStr);

        if (catAttrs == null)
          throw new IllegalStateException("Failed to find catalog attributes for alert="+alertId);

        // The attribute object is changed in place inside the shared map, so anything else holding
        // the map sees the new flag.
        catAttrs.setGetBaseline(_getBaselineGraphics);

        AnalysisResult result = null;

        try {
          result = getAnalysisResult(EIType.AUTOMATED, _alertOrganizerId, alertId, catAttrs);
        } catch (Exception e) {
          // A failure for any single alert aborts the task, so no partial list is returned.
          throw new WarrantyException("Failed to get analysis results for alert ["+alertId.getInternalRep()+"]", e);
        }

        results.add(new EIAlertGraphicsDescriptor(alertId, result));


      }

      return (results);
    } catch (Exception e) {
      // Every failure, including the inner WarrantyException and the missing-attributes
      // IllegalStateException, is wrapped once more here.
      throw new WarrantyException("Failed to execute results retrieval task for Emerging Issues", e);
    }
  }
}
