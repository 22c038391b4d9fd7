/*
 * Launches the desktop client in drill-down mode on a selected emerging-issue category, alert and
 * run group. execute simply defers to BaseLaunchAction; the overrides supply the privilege check,
 * the forward used when the drill-down privilege is missing, the launch key, and the system
 * properties. addSystemProperties reads request parameters and writes them as newline-separated
 * JNLP property tags, followed by the user's credentials. All of it is added to paramValues as one
 * string.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.launch.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseLaunchAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EICategoryResults;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.JNLPUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AnalyzeEIInProjectAction extends BaseLaunchAction {

	private static final String NO_DRILL_DOWN_PRIVILEGE = "NO_DRILL_DOWN_PRIVILEGE";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		return super.execute(mapping,  form, request, response);
	}
	
	@Override
	protected void addSystemProperties(List paramValues, HttpServletRequest request) throws WarrantyException {

		// All properties and credentials go into this one buffer, so paramValues gains exactly one
		// entry per call.
		StringBuffer buffer = new StringBuffer();
		
		String eiCategoryId = getCategoryId(request);
		String eiAlertId = getAlertId(request);
		String eiRunGroupId  = getRunGroupId(request);
		
		buffer.append(JNLPUtil.createPropertyTag("wrtyanl.selected.ei.category.id", eiCategoryId));
		buffer.append("\n");
		buffer.append(JNLPUtil.createPropertyTag("wrtyanl.selected.ei.alert.id", eiAlertId));
		buffer.append("\n");
		buffer.append(JNLPUtil.createPropertyTag("wrtyanl.selected.ei.runGroup.id", eiRunGroupId));
		buffer.append("\n");
		// The drill-down flag is always written as "true".
		buffer.append(JNLPUtil.createPropertyTag("wrtyanl.drilldown.launch", Boolean.toString(true)));
		buffer.append("\n");

		addUserCredentials(buffer, request);

		//  Add final buffer to parameter list.
		paramValues.add(buffer.toString());
	}
	
	/**
	 * Starts from the "selectedRunGroupId" parameter. It also parses the category id as an int,
	 * with -1 when getInt cannot use it, and maps that number to an EIType. For THRESHOLD
	 * categories, the parameter is replaced by the id of the first alert organizer descriptor of
	 * that category's results. It is kept only when no results are found.
	 */
	private String getRunGroupId(HttpServletRequest request) throws WarrantyException {
		String runGroupId = request.getParameter("selectedRunGroupId");
		String eiCategoryId = getCategoryId(request);
		int categoryId = getInt(eiCategoryId, -1);
		
		EIType eiType = EIType.getEITypeFromOrdinalValue(categoryId);
		EICategoryResults eiCategoryResults = null;
		if ( eiType.equals(EIType.THRESHOLD)) {
			eiCategoryResults = EICategoryResults.getEICategoryResult(eiCategoryId, request);
			if(eiCategoryResults != null) {
				runGroupId = eiCategoryResults.getFirstEIAlertOrganizerDescriptor(request).getId().toString();
			}
		}
		
		return runGroupId;
	}

	@Override
	protected String getForwardNameOnNoPrivilege() {
		return NO_DRILL_DOWN_PRIVILEGE;
	}

	@Override
	protected String getLaunchAppKey() {
		return "launchEIReportJnlpFileContents";
	}
	
	@Override
	protected boolean hasPrivilege(WarrantyAnalysisApplication warrantyAnalysisApplication) {
		return hasDrillDownPrivilege(warrantyAnalysisApplication);
	}
	
	/**
	 * The "selectedEICategoryName" parameter carries the category id. getRunGroupId parses it as a
	 * number, while the property tag uses it as text.
	 */
	protected String getCategoryId(HttpServletRequest request) {
		String categoryId = request.getParameter("selectedEICategoryName");
		return categoryId;
	}

	protected String getAlertId(HttpServletRequest request) {
		String alertId = request.getParameter("selectedAlertKey");
		return alertId;
	}
}
