package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.actions;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.DefaultGraphicsAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.xml.sax.SAXException;

/**
 * Loads the selected public report and displays its analysis result as a graphic.
 * <p>
 * Create the graph data and pass it to the result page to be rendered.
 * The input request must contain the ID of the selected report.
 * If no ID is provided, then an error will be displayed.
 * <p>
 *
 * <p>The Struts forwards are are as follows:
 *   STANDARD_DISPLAY:     to display the result of this action
 *   STANDARD_ERROR:       to forward this action to get the default error display
 *   REPORT_ACCESS_DENIED: when the report is not accessible
 *
 *
 */
public class DisplayPublicReportsGraphAction extends DefaultGraphicsAction {

	/**
	 * This method is called to display the graph of a public report
	 *
	 * @param mapping       The ActionMapping used to select this instance.
	 * @param form			The ActionForm of the page
	 * @param request       The HttpServletRequest we are processing.
	 * @param response      the HttpServletResonse we are creating.

	 * @return The action forward instance describing where and how control
	 *         should be forwarded.
	 *
	 * @throws Exception if the application business logic throws an exception
	 */
	@Override
	public ActionForward execute   (ActionMapping        mapping,
			ActionForm           form,
			HttpServletRequest   request,
			HttpServletResponse  response)  throws Exception {

		// These are declared outside the try so the privilege and forward steps after it can read
		// them; a failure inside the try always returns before they are used.
		String reportId        = null;
		WarrantyAnalysisApplication warrantyAnalysisApplication = null;
		Report report = null;

		try {
			reportId        = getReportId(request);
			if(reportId == null) {
				String message = WebUtil.getStringResource("PublicReports.invalid.report.id.txt",request);
				throw new WarrantyException(message);
			}

			// If the session has no user manager, the call on the next line throws, and the catch
			// below turns that into the error forward.
			UserManager userManager = (UserManager) (request.getSession()).getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");

			warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();

			ReportWorkspaceProxy reportWorkspaceProxy = warrantyAnalysisApplication.getReportWorkspace();

			// load selected public report
			report = loadPublicReports(reportWorkspaceProxy, request, reportId);
			// When info map security is on and the report is not accessible, loading returns
			// early. No report name, locale, graphics or tables are put in the request or session
			// before this denial.
			if (!report.isAccessible()) {
				return mapping.findForward("REPORT_ACCESS_DENIED");
			}
		} catch (Exception e) {
			// Every failure lands here, including a missing report ID, a failed load or an absent
			// session object. The JSP for STANDARD_ERROR reads the exception under
			// "standardException".
			request.setAttribute("standardException", e);
			return mapping.findForward("STANDARD_ERROR");
		}

		// It is possible that the analysis has no data selection.
		// For a analysis that contains data selection, check for data selection accessible.
		boolean hasAccessToDS = true;
		// An analysis without a data selection keeps hasAccessToDS true. Only an explicit false
		// from loading can withhold drill-down.
		if (report != null) {
			Analysis analysis = report.getAnalysis();
			if (analysis != null) {
				hasAccessToDS = analysis.isDataSelectionAccessible();
				
			}
		}
		
		// Drill-down needs both the user's privilege and data selection access. If either is
		// false, the page gets "false".
		boolean hasPrivilege = hasDrillDownPrivilege(warrantyAnalysisApplication) && hasAccessToDS;

		// place result for "STANDARD_DISPLAY" as an attribute that can be read by the receiving jsp
		request.setAttribute("hasDrillDownPrivilege",   Boolean.toString(hasPrivilege));
		// This is never null here, because a null ID throws inside the try.
		request.setAttribute("selectedPublicReportId", reportId);

		// Forward control to this Action's appropriate "display" forward
		return mapping.findForward("STANDARD_DISPLAY");
	}

	/**
	 * Load a public report for display.
	 * @param reportWorkspaceProxy	Report workspace proxy
	 * @param request               HttpServletRequest
	 * @param reportId              ID of the selected report
	 *
	 * @return  the selected report instance
	 *
	 * @throws Exception
	 */
	protected Report loadPublicReports(
			ReportWorkspaceProxy reportWorkspaceProxy,
			HttpServletRequest request, String reportId) throws Exception {
		// This is a protected hook, so subclasses can change how the report is loaded while
		// execute stays the same.
		return loadPublicReportsForHtmlDisplay(reportWorkspaceProxy, request, reportId);
	}

	/**
	 * Indicate if the graph is reloaded. True if it is reloaded.
	 * @return true if the graph is reloaded; otherwise false.
	 */
	protected boolean isGraphReloaded() {
		// This class always stores fresh tables. A subclass returning true keeps the tables
		// already in the session and replaces only the graphics.
		return false;
	}

	/**
	 * Process the public reports
	 *
	 * @param reportWorkspaceProxy	Report workspace proxy
	 * @param request               HttpServletRequest
	 * @param reportId              ID of the selected report
	 *
	 * @return  the selected report instance
	 *
	 * @throws Exception
	 */
	private Report loadPublicReportsForHtmlDisplay(
			ReportWorkspaceProxy reportWorkspaceProxy,
			HttpServletRequest request, String reportId) throws Exception {
		Report report = reportWorkspaceProxy.getReport(new ID(reportId));

		// set analysis locale
		Locale locale = report.getAnalysis().getLocale();

		// Data selection access is worked out only under info map security. Otherwise the analysis
		// keeps whatever flag it already holds.
		if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
			Analysis analysis = report.getAnalysis();
			if (analysis != null) {
				// The data filter is checked only for an accessible analysis that has a filter ID,
				// so a null ID is never passed to the proxy.
				if (analysis.isAccessible() && (analysis.getDataFilterId() != null) ) {
					boolean hasAccess = reportWorkspaceProxy.isDataFilterAccessible(analysis.getDataFilterId());
					analysis.setDataSelectionAccessible(hasAccess);
				}

				if (!report.isAccessible()) {
					return (report);
				}
			}
		}

		request.setAttribute("ReportName", report.getName());

		// The key joins the row number and the category as text. For example, row 3 and category
		// "Cost" give "analysis.locale3Cost", and a missing category gives "analysis.locale3null".
		setSession(request, "analysis.locale" + WebUtil.getSelectedRowNumber(request) + getCategory(request), locale);

		// Deliver report content to HTML display.
		List sortableTables = getReportTables(report, request, locale);

		UserManager userMgr = getUserManager(request);
		List mappings = createGraphics(userMgr, report, locale);
		setGraphicsInSession(request, mappings);

		// Graphics are stored on every call, but tables only when the graph is not reloaded.
		if (!isGraphReloaded()) {
			setTablesInSession(request, sortableTables);
		}

		return report;
	}

	@Override
	protected String getTableKeyPrefix() {
		return "graphTableData";
	}

	private List createGraphics(UserManager userMgr, Report report, Locale locale) throws WarrantyException, SAXException, IOException {
		List result = null;
		Analysis analysis = report.getAnalysis();
		AnalysisResult analysisResult = analysis.getResult();
		result = createGraphics(userMgr, analysisResult, analysis.getAnalysisType().getInternalRepresentation(), locale);
		return result;
	}

	private List getReportTables(Report report, HttpServletRequest request, Locale locale) throws Exception  {
		Analysis analysis = report.getAnalysis();
		AnalysisResult analysisResult = analysis.getResult();
		return getTableModels(analysisResult, request, locale);
	}

	/**
	 * Convenience method to get the report ID from the request.
	 *
	 * @param request - the request
	 *
	 * @return the report ID. */
	private String getReportId(HttpServletRequest request) {
		// This is null when the parameter is absent, and execute reports that as an invalid report
		// ID.
		String reportId = request.getParameter("selectedReportId");
		return reportId;
	}

	@Override
	protected String getGraphKeyPrefix() {
		return "publicReportsGraphicsList";
	}

	@Override
	protected String getCategory(HttpServletRequest request) {
		// This is null when the parameter is absent. It still becomes part of the locale session
		// key.
		String publicReportCategory = request.getParameter("publicReportCategories");
		return publicReportCategory;
	}

}
