package com.ralnoro.analytics.mfg.warranty.webapp.lpage.launch.actions;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseLaunchAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.JNLPUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Prepares the users credentials in a list and passes them to the Base action 
 * class to launch the application.
 * 
 * This action makes sure that a report is still available before even
 * building the jnlp file. If the report cannot be found, the action 
 * goes back to the report list.
 */
public class LaunchRCPReportAction extends BaseLaunchAction {

	private static final String NO_DRILL_DOWN_PRIVILEGE = "NO_DRILL_DOWN_PRIVILEGE";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

	    //  See if this is a valid report object
	    UserManager userManager = 
	        (UserManager) request.getSession().getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");

	    // The report is checked before any JNLP content is built.
	    String reportId = getReportId(request);
	    

	    // On a missing report, the success forward is followed with isValidReport set to "false",
	    // and super.execute is skipped. Only an existing report reaches the base launch.
	    if (isValidReport(userManager, reportId) == false) {
			request.setAttribute("isValidReport", "false");
			String forwardName = getForwardNameOnSuccess();
			return mapping.findForward(forwardName);
	    } else {
			request.setAttribute("isValidReport", "true");
	    }

		return super.execute(mapping,  form, request, response);
	}
	
	@Override
	protected void addSystemProperties(List paramValues, HttpServletRequest request) {

		StringBuffer buffer = new StringBuffer();

		// This is the same parameter that getReportId read for the validity check.
		String selectedReportId = request.getParameter("selectedReportId");
		
		
		buffer.append(JNLPUtil.createPropertyTag("wrtyanl.selected.publicReports.id", selectedReportId));
		buffer.append("\n");
		buffer.append(JNLPUtil.createPropertyTag("wrtyanl.drilldown.launch", Boolean.toString(true)));
		buffer.append("\n");

		addUserCredentials(buffer, request);

		//  Add final buffer to parameter list.
		paramValues.add(buffer.toString());
	}

	@Override
	protected String getForwardNameOnNoPrivilege() {
		return NO_DRILL_DOWN_PRIVILEGE;
	}

	@Override
	protected String getLaunchAppKey() {
		return "launchPublicReportJnlpFileContents";
	}

	@Override
	protected boolean hasPrivilege(WarrantyAnalysisApplication warrantyAnalysisApplication) {
		return hasDrillDownPrivilege(warrantyAnalysisApplication);
	}
	
	/**
	 * The result is true only when the workspace returned a report. Because the finally block
	 * returns, any exception from the lookup leaves report null and yields false. No exception
	 * propagates to the caller.
	 */
	protected boolean isValidReport(UserManager userManager, String reportId) {

	    //  See if this report can really be launched in the RCP app
	    WarrantyAnalysisApplication warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();

		Report report = null;

		try {

		    ReportWorkspaceProxy reportWorkspace = warrantyAnalysisApplication.getReportWorkspace();
		    report = reportWorkspace.getReport(new ID(reportId));
		    

		} catch (WarrantyException e) {
		    
			e.printStackTrace();
			
			return true;
		
		} finally {
		    //  No report was obtained; this overrides any other return value
    		if (report == null) {
    		    return false; //  will cause it to redirect back to the report list
    		} 
		}

		return true;
	}


	protected String getReportId(HttpServletRequest request) {
		String reportId = request.getParameter("selectedReportId");
		return reportId;
	}

}
