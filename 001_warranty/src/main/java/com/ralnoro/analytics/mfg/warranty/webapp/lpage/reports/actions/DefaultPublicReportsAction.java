package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.actions;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportCategory;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The default action for the Public Reports pseudo-tile on the workbench page.
 * 
 * 
 */
public class DefaultPublicReportsAction extends BaseAction
{
  /**
   * Gets the list of public report category objects and
   * forwards to the fetchPublicReportsDetailsAction.
   * 
   *   @param mapping - should not be null.
   *   @param actionForm - may be null.
   *   @param request - should not be null.
   *   @param response - may be null.
   *   @return - an ActionForward
   *   @throws Exception.
   * 
   */
  public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    // Any exception, including a missing user manager in the session, is turned into the
    // STANDARD_ERROR forward.
    try
    {
      UserManager userManager = (UserManager)request.getSession().getAttribute( "com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager" );
      WarrantyAnalysisApplication warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();
      if(warrantyAnalysisApplication == null)
      {
        String sResource = "EmergingIssuesList.error.SWAServerDown.txt";
        throw new Exception( WebUtil.getStringResource(sResource, request));
      }
      
      // get the reportworkspace instance from swa api
      ReportWorkspaceProxy reportWorkspaceProxy = warrantyAnalysisApplication.getReportWorkspace();
      
      // didn't get the report workspace, throw exception
      if ( reportWorkspaceProxy == null )
      {
        String sResource = "PublicReportList.error.NoReportWorkspace.txt";
        throw new Exception( WebUtil.getStringResource(sResource, request ));
      }
      // Categories must be in the session before forwarding, because the details action shows the
      // reports for one of them.
      loadPublicReports(reportWorkspaceProxy, request, warrantyAnalysisApplication);
      // The request goes on to the details action, not straight to a view, with the category it
      // names (the page's category links) or else the first one.
      ActionForward forward = mapping.findForward("FETCH_PUBLIC_REPORTS_DETAILS_ACTION");
      if (getValue(request, "publicReportCategories") == null)
      {
        List categories = (List) request.getSession().getAttribute("public_report_categories");
        ID first = ((ReportCategory) categories.get(0)).getId();
        forward = new ActionForward(forward.getPath() + "?publicReportCategories=" + first.getInternalRep());
      }
      return forward;
    }
    catch(Exception e)
    {
      request.setAttribute( "standardException", e );
      return mapping.findForward( "STANDARD_ERROR" );
    }
  }
  
  /**
   * Builds the public report categories like 'All Reports' and 'My Reports'
   * and stashes them in the session. 
   *  
   * @param reportWorkspaceProxy - should not be null.
   * @param request - should not be null.
   * @param warrantyAnalysisApplication - should not be null.
   * @throws WarrantyException
   */
  private void loadPublicReports(ReportWorkspaceProxy reportWorkspaceProxy, HttpServletRequest request, WarrantyAnalysisApplication warrantyAnalysisApplication)
  throws WarrantyException
  {
    List publicReportCategories = loadPublicReportsCategories(reportWorkspaceProxy, request, warrantyAnalysisApplication);
    // Stored under "public_report_categories". The list always holds at least the All Reports
    // entry.
    request.getSession().setAttribute( "public_report_categories", publicReportCategories);
  }

  /**
   * Returns the list of public report categories. 
   *  
   * @param reportWorkspaceProxy - should not be null.
   * @param request - should not be null.
   * @param warrantyAnalysisApplication - should not be null.
   * @throws WarrantyException
   */
  private List loadPublicReportsCategories(ReportWorkspaceProxy reportWorkspaceProxy, HttpServletRequest request, WarrantyAnalysisApplication warrantyAnalysisApplication)
    throws WarrantyException
  {
    // get the list of public reports categories
    List reportCategories = getReportCategories(request, warrantyAnalysisApplication); 
    return reportCategories;
  }
  
  /**
   * Builds the category list with 'My Reports' (only with the drill down
   * privilege) and 'All Reports'.
   *   
   * @param request - should not be null.
   * @param warrantyAnalysisApplication - should not be null.
   * @return - a list of report categories.
   */
  private List getReportCategories(HttpServletRequest request, WarrantyAnalysisApplication warrantyAnalysisApplication)
  {
    // "My Reports" is added first when allowed, so it comes before "All Reports", which is always
    // last.
    List publicReportCategories = new ArrayList();
    // Users without the drill-down privilege get only the All Reports category.
    if (hasDrillDownPrivilege(warrantyAnalysisApplication))
    {
      addMyReportsCategory(request, publicReportCategories);
    }
    addPublishedReports(request, publicReportCategories);
  	    
    return publicReportCategories;
  }

  /**
   * Creates a ReportCategory for all public reports and adds to the list.
   * 
   * @param request - should not be null
   * @param publicReportCategories - should not be null.
   */
  private void addPublishedReports(HttpServletRequest request, List publicReportCategories)
  {
    String sResource = "PublicReportsList.category.allReports.label.txt";
    String label =  WebUtil.getStringResource( sResource, request );
    sResource = "PublicReportsList.category.allReports.desc.txt";
    String desc =  WebUtil.getStringResource( sResource, request );
    ReportCategory category = new ReportCategory(label, desc);
    // This id must match the "AllReports" string that DisplayPublicReportsDetailsAction compares
    // against (trimmed, case-insensitive) to select shared reports.
    ID id = new ID("AllReports");
    category.setId(id);
    
    publicReportCategories.add(category);
  }

  /**
   * Creates a ReportCategory for my reports and adds to the list.
   * 
   * @param request - should not be null
   * @param publicReportCategories - should not be null.
   */
  private void addMyReportsCategory(HttpServletRequest request, List publicReportCategories)
  {
    String sResource = "PublicReportsList.category.myReports.label.txt";
    String label =  WebUtil.getStringResource( sResource, request );
    sResource = "PublicReportsList.category.myReports.desc.txt";
    String desc =  WebUtil.getStringResource( sResource, request );
    ReportCategory category = new ReportCategory(label, desc);
    // This id must match the "MyReports" string that DisplayPublicReportsDetailsAction compares
    // against to select reports the user owns.
    ID id = new ID("MyReports");
    category.setId(id);
    
    publicReportCategories.add(category);
  }
  
}
