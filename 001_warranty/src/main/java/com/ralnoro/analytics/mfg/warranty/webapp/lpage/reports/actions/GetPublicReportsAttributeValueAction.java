package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.actions;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInformationAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>Gets the attribute values for a specified filterId, attributeId and attributeLabel.
 *
 * The request is forwarded to "STANDARD_DISPLAY" if all the values are obtained.
 *
 * <p>The Struts forwards are are as follows:
 *   STANDARD_DISPLAY: to display the result of this action
 *   STANDARD_ERROR:   to forward this action to get the default error display
 *
 */
public class GetPublicReportsAttributeValueAction extends BaseAction {

	/**
	 * This method is called to get all values of a data selection attribute.
	 *
	 * @param mapping       The ActionMapping used to select this instance.
	 * @param actionForm    An automatically cast ActionForm instance.
	 * @param request       The HttpServletRequest we are processing.
	 * @param response      An HttpResponse that we are creating.
	 *
	 * @return The <code>ActionForward</code> instance describing where and how
	 *         control should be forwarded.
	 *
	 * @throws Exception if the application business logic throws an exception
	 */
	@Override
	public ActionForward execute (
			ActionMapping      mapping,
			ActionForm         actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		try {
			UserManager userManager = (UserManager) request.getSession().getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");

			WarrantyAnalysisApplication warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();
			// A null application is reported with the server-down message rather than failing on
			// the next call.
			if (warrantyAnalysisApplication == null) {
				throw new Exception(WebUtil.getStringResource("EmergingIssuesList.error.SWAServerDown.txt", request));
			}
			FilterWorkspaceProxy filterWorkspaceProxy = warrantyAnalysisApplication.getFilterWorkspace();

			// All three values come from request parameters, and each one is required further
			// down.
			String subsettingFilterId    = request.getParameter("publicReportsSubsetSelectionFilterId");
			String attributeId      = request.getParameter("publicReportsSubsetSelectionAttributeId");
			String attributeLabel   = request.getParameter("publicReportsSubsetSelectionAttributeLabel");

			// The parameters are read before this check, but none of them is used until the
			// workspace is known to exist.
			if (filterWorkspaceProxy == null) {
				throw new Exception(WebUtil.getStringResource("PublicReportList.error.NoReportWorkspace.txt", request));
			}

			// A missing parameter stops processing before any session lookup or server call. The
			// message echoes all three values, including the nulls.
			if (subsettingFilterId == null || attributeId == null || attributeLabel == null) {
				throw new Exception(WebUtil.getStringResource(
						"Required Parameter(s) are not found:FilterId [" + subsettingFilterId
						+ "] " + "AttrributeId [" + attributeId + "] Label ["  + attributeLabel + "]",
						request));
			}

			// get the attribute
			DrillInformationAttribute attribute = (DrillInformationAttribute) request.getSession().getAttribute(attributeId);
			// The attribute must already be stored in the session under its attribute ID by an
			// earlier request. A value of another type fails the cast and ends at the error
			// forward.
			if (attribute == null) {
				throw new Exception(WebUtil.getStringResource(
						"Data selection attribute for FilterId [" + subsettingFilterId + "] "
					+ "AttrributeId [" + attributeId + "not found in session", request));
			}

			// set all values for the attribute
			String allValues = filterWorkspaceProxy.getAttributeValueString(new ID(subsettingFilterId), attribute);
			// The page reads the values as one string under this attribute name.
			setRequest(request, "publicReportsSubsetSelectionAttributeAllValues", allValues);

			return mapping.findForward("STANDARD_DISPLAY");
		} catch (Exception e) {
			// This also catches a missing user manager in the session, which otherwise fails as
			// soon as the application is requested.
			request.setAttribute("standardException", e);
			return mapping.findForward("STANDARD_ERROR");
		}
	}

}
