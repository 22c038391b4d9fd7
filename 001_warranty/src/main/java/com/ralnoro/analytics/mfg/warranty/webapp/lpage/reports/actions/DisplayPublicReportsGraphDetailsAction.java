package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows the details of the report whose graph is shown (request parameter "selectedReportId"): the
 * report and its analysis, its data selection and its analysis options, as
 * DefaultGraphicsAction.loadReportGraphDetails puts them in the request ("PublicReportsGraphDetails..."
 * and "publicReportsDetails..." attributes).
 * <p>
 * The Struts forwards: STANDARD_DISPLAY, and STANDARD_ERROR (no or unknown report) with "standardException".
 */
public class DisplayPublicReportsGraphDetailsAction extends DisplayPublicReportsGraphAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			loadReportGraphDetails(request);
		} catch (Exception e) {
			request.setAttribute("standardException", e);
			return mapping.findForward("STANDARD_ERROR");
		}
		return mapping.findForward("STANDARD_DISPLAY");
	}
}
