package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.dcwebapp.pojo.EIAutoChildReportInfo;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller for viewing a list of EI child logs.
 */
public class ListEIAutoChildLogsController extends BaseNavigationController {
  // *******************************************************
  // ** Private instance data
  // *******************************************************
  private boolean restrictToErrorLogs;
  
  // *******************************************************
  // ** Protected for base class
  // *******************************************************
  /**
   * {@inheritDoc}
   */
  @Override
  protected String getViewTitleKey() {
    String titleKey = "jobStat.eiAutoChildLogsView.allLogsTitle.txt"; 
    if ( restrictToErrorLogs ) { titleKey = "jobStat.eiAutoChildLogsView.errorLogsTitle.txt"; }
    return titleKey;
  }

  /**
   * Setter used to configure whether or not error logs only 
   * should be returned (from Spring context configuration).
   * @param value "true" to restrict the listing to error logs
   */
  public void setFilterErrorOnly(String value) {
    // The value is matched case-insensitively. Any other value leaves the flag as it was, and
    // nothing here sets it back to false.
    if ( value.equalsIgnoreCase("true") ) { restrictToErrorLogs=true; }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initializeModel(Map<String,Object> model, HttpServletRequest request) throws QueuingException {  
    try
    {
      // The same flag picks both the title key and whether the command restricts its result to
      // error logs.
      FetchEIAutoReportDescriptorsCommand cmd = new FetchEIAutoReportDescriptorsCommand(
          AppCon.getQueueManager(), this.restrictToErrorLogs);
      // The unchecked cast cannot check element types, so a wrong element type fails only later,
      // where an element is used as EIAutoChildReportInfo.
      @SuppressWarnings("unchecked")
      List<EIAutoChildReportInfo> reportDescriptors = (List<EIAutoChildReportInfo>) cmd.execute();
      
      // Push model attributes
      model.put("modattrReportDescriptors", reportDescriptors);
    } catch( Exception e) {
        throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e);
      }
  }
}
