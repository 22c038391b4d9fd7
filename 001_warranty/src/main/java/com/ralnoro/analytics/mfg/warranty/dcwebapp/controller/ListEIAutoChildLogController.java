package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller for viewing the contents of an EI child log.
 */
public class ListEIAutoChildLogController extends BaseNavigationController {
  // *******************************************************
  // ** Public constants (intended for JSP view use only)
  // *******************************************************
  /**
   * HTTP Request Parameter (and model attribute) to the report id.
   */
  public static final String REQUESTPARAM_REPORT_ID = "paramReportId"; 
  
  // *******************************************************
  // ** Protected for base class
  // *******************************************************
  /**
   * {@inheritDoc}
   */
  @Override
  protected String getViewTitleKey() {
    return "jobStat.eiAutoChildLogsView.childLog.txt"; 
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initializeModel(Map<String,Object> model, HttpServletRequest request) throws QueuingException {  
    try
    {
      String reportId = request.getParameter(REQUESTPARAM_REPORT_ID);

      // Create a midtier location for log file.
      String logFileNameInCatalog = getLogFileName(reportId);
      // The log is looked for under the job log directory, in the fixed subdirectory "11111111",
      // under the name from getLogFileName; report id 42 gives ".../11111111/EI_42.log".
      String midTierLogFilePath = QueueUtil.getJobLogDirectoryPath() 
            + "/" + "11111111"
            + "/" + logFileNameInCatalog; 
      File midTierLogFile = new File(midTierLogFilePath);
      String logDirPath = new File(QueueUtil.getJobLogDirectoryPath() 
            + "/" + "11111111").getCanonicalPath();
      // Canonical paths resolve ".." and links, so an id such as "../../x" ends up outside the log
      // subdirectory and is rejected. The appended separator stops a sibling directory whose name
      // only starts with the same text from passing.
      if (!midTierLogFile.getCanonicalPath().startsWith(logDirPath + File.separator)) {
        throw new IllegalArgumentException("Invalid report id: [" + reportId + "]");
      }
       
      // Push model attributes
      model.put("modattrLogFileName", midTierLogFilePath);
      model.put("modelattrReportID", reportId);

      // View title
      // Title with report id
      model.put("modattrViewTitleKey", "jobStat.eiAutoChildLogView.childLog.fmt.txt"); 

      // Local file does not exist, go ahead and copy to midtier
      if (!midTierLogFile.exists()) {
         // The fetch runs only when no local copy exists, so a file already present is reused as
         // is.
         UserManager userManager = (UserManager) request.getSession().getAttribute( 
            "com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
          SessionInfo si = userManager.getWarrantyAnalysisAplication().getSessionInfo();
          FetchEIAutoChildLogCommand cmd = 
             new FetchEIAutoChildLogCommand(
                  si, reportId,
                  logFileNameInCatalog,
                  midTierLogFile);
          cmd.execute();
      }
    } catch( Exception e) {
        // Any failure, including a rejected report id, reaches the caller as a QueuingException.
        throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e);
      }
  }

  private String getLogFileName(String reportId) {
     return "EI_" + reportId + ".log";
  }
}
