/*
 * Lists reports from the queue manager in one of two modes chosen through setIsForSnapshot: an
 * ancestry snapshot for one analysis, or the auto-update listing for a report type. Request
 * parameters select the reports, and the result goes to the view as modattrReports.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ReportAncestryController extends BaseNavigationController {
  // *******************************************************
  // ** Protected for base class
  // *******************************************************
  protected boolean isForSnapshot;
  /**
   * Only a case-insensitive "true" sets the flag, and other values leave it unchanged, so it never
   * goes back to false. A null value throws NullPointerException.
   */
  public void setIsForSnapshot(String set) {
     if (set.equalsIgnoreCase("true")) isForSnapshot = true;
  }

  protected String getViewTitleKey() {
    return "jobStat.autoUpdateReportView.txt";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {
    try {
      QueueManagerProxy queueMgr = (QueueManagerProxy)this.getQM(request);
      String reportType = request.getParameter("reportType");
      String analysisType = request.getParameter("analysisType");
      String analysisId = request.getParameter("analysisId");

      List reports = null;

      if (this.isForSnapshot) {
        // Queue server API call
        reports = queueMgr.getReportAncestrySnapshot(reportType, analysisType, analysisId);
      } else {
        // Queue server API call
        reports = queueMgr.getAutoUpdateReportListing(reportType);
        // Only the listing mode passes the report type back to the view.
        model.put("modattrReportType", reportType);
      }

      // Push model attributes
      model.put("modattrReports", reports);
    } catch (Exception e) {
      throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e);
    }
  }
}
