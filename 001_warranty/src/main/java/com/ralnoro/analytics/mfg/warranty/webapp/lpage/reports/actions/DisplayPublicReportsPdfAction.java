package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.actions;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>Creates an ExportAnalysisOptions, then calls exportReport with
 * the selected report ID and the options.
 * <p>Passes the resultant URL into the request for "pdfURL" and forwards
 *    to "STANDARD_DISPLAY".
 *
 */
public class DisplayPublicReportsPdfAction extends BaseAction {

	/**
	 *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form   	The ActionForm of the page
	 * @param request The HTTP request we are processing.
	 * @param response 	The HTTP response we are creating.
	 *
	 * @return The action forward instance describing where and how control
	 *         should be forwarded.
	 *
	 * @throws Exception if the application business logic throws an exception
	 */
	@Override
	public ActionForward execute (
			ActionMapping      mapping,
			ActionForm         form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String reportId        = null;
		WarrantyAnalysisApplication warrantyAnalysisApplication = null;

		try {
			reportId        = getReportId(request);
			if(reportId == null) {
				String message = WebUtil.getStringResource("PublicReports.invalid.report.id.txt",request);
				throw new WarrantyException(message);
			}

			UserManager userManager = (UserManager) (request.getSession()).getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");

			warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();

			ReportWorkspaceProxy reportWorkspaceProxy = warrantyAnalysisApplication.getReportWorkspace();

			// The report is loaded before export so that access can be checked and its name used
			// as the PDF header.
			Report report = reportWorkspaceProxy.getReport(new ID(reportId));
			if (!isAccessible(report, reportWorkspaceProxy)) {
				return mapping.findForward("REPORT_ACCESS_DENIED");
			}

			// The export runs only after the access check passes, and the resulting URL is handed
			// to the page as a string.
			URL url = reportWorkspaceProxy.exportReport(new ID(reportId), getDefaultOptions(report));

			/*
			 * Sets the URL as a String into the request for the "pdfURL" attribute.
			 */
			request.setAttribute("pdfURL", url.toExternalForm() );

		} catch (Exception e) {
			// Any failure, including a missing ID, a missing user manager or a failed export, goes
			// to the error forward along with the exception.
			request.setAttribute("standardException", e);

			return mapping.findForward("STANDARD_ERROR");
		}

		// Forward control to this Action's appropriate "display" forward
		return mapping.findForward("STANDARD_DISPLAY");
	}

	/**
	 * With info map security off, this is always true. With it on, a report without an analysis is
	 * denied; otherwise the analysis and its data filter must both be accessible.
	 */
	private boolean isAccessible(Report report, ReportWorkspaceProxy reportWorkspaceProxy) throws WarrantyException {
		boolean accessible = true;
		if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
			accessible = false;
			Analysis analysis = report.getAnalysis();
			if (analysis != null) {
				accessible = analysis.isAccessible();
				if (accessible) {
					accessible = reportWorkspaceProxy.isDataFilterAccessible( analysis.getDataFilterId() );
				}
			}
		}
		return accessible;
	}

	/**
	 * Create default options which may be overridden... using report name as
	 * the report header for PDF.
	 *
	 * @param report the report to export
	 *
	 * @return ExportAnalysisOptions
	 *
	 */
	protected ExportAnalysisOptions getDefaultOptions(Report report) {
		ExportAnalysisOptions options = new ExportAnalysisOptions();
		// Callers overriding this should keep the header set, since it is the only option the
		// default supplies.
		options.setReportHeader(report.getName());
		return options;
	}

	/**
	 * Convenience method to get the report id from the request.
	 *
	 * @param request - the request
	 *
	 * @return the report ID.
	 */
	private String getReportId(HttpServletRequest request) {
		String reportId = request.getParameter("selectedReportId");
		return reportId;
	}

}
