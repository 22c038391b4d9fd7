/*
 * A Struts action that reuses DisplayEIGraphAction's request parsing and alert access check to
 * export one EI alert as a PDF. It reads the alert key, category and run group from the request
 * and rejects the request if the key or run group is missing. It then reads the alert graphics
 * only to set the isEIAlertAccessible request attribute. Only an accessible alert is exported, and
 * the export URL is placed in the request for the display page. Only WarrantyException is routed
 * to the error page; other exceptions leave execute.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Title: EI PDF Action.
 * 
 * Description:
 * Defines the behavior for displaying the emerging issues graphs results in Pdf format
 */
public class DisplayEIPdfAction extends DisplayEIGraphAction
{

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute( final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response ) throws Exception
	{
      // These three calls run before the try block, so a WarrantyException thrown by getRunGroupId
      // leaves execute instead of reaching the STANDARD_ERROR forward.
      ID alertKey = getAlertKey(request);
      String categoryId = getSelectedCategoryId(request);
      // The category id arrives as a string and is converted with -1 as getInt's fallback value.
      // getRunGroupId returns null when no run group descriptor matches the selectedRunGroupId
      // parameter.
      ID runGroupId = getRunGroupId(request, getInt(categoryId,-1));

      try
      {
         if ( alertKey == null || runGroupId == null )
         {
            throw new WarrantyException(WebUtil.getStringResource("DisplayEIGraphAction.invalid.request.txt", request));
         }

         // The category is looked up again here because getRunGroupId uses it only internally and
         // does not return it.
         final EIType eiCategoryType = getCategory(getInt(categoryId, -1), request);
         final UserManager manager = (UserManager) request.getSession().getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
         final WarrantyAnalysisApplication application = manager.getWarrantyAnalysisAplication();            
         final EIWorkspaceProxy eiWorkspaceProxy = application.getEIWorkspace();
         // The returned AnalysisResult is discarded. The call exists for its side effect of
         // storing isEIAlertAccessible from the first graphics descriptor. Without it the
         // attribute is absent and the check below forwards to access denied.
         getAnalysisResult(request, eiWorkspaceProxy, runGroupId, eiCategoryType, alertKey);
         if ( !isEIAlertAccessible(request) )
         {
            return mapping.findForward("EI_RUNGROUP_ACCESS_DENIED");
         }

         // The export runs only after the access check passes.
         final URL url = eiWorkspaceProxy.exportAlert(runGroupId, eiCategoryType, alertKey,  getDefaultOptions(request, runGroupId, eiCategoryType, alertKey));
         // The URL is stored as its string form under pdfURL.
         request.setAttribute("pdfURL", url.toExternalForm());
      }
      catch( WarrantyException e )
      {
         request.setAttribute("standardException", e);
         return mapping.findForward("STANDARD_ERROR");
      }

      return mapping.findForward("STANDARD_DISPLAY");
	}


	/**
	 * The run group, category and alert key parameters are not read. The only option set is the
	 * report header, taken from the localized DisplayEIPdfAction.subject.txt resource.
	 */
	private ExportAnalysisOptions getDefaultOptions( final HttpServletRequest aRequest, final ID aRunGroupID, final EIType aEiCategoryType, final ID aSelectedAlertKey )
	{
		final String subject = WebUtil.getStringResource("DisplayEIPdfAction.subject.txt", aRequest);
		final ExportAnalysisOptions options = new ExportAnalysisOptions();
		options.setReportHeader(subject);
		return options;
	}
}
