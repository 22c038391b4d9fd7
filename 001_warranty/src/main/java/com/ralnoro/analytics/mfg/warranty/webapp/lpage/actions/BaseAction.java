package com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.EIAccess;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserPrivs;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.swing.models.SortableTableModelAdapter;

import java.util.Comparator;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;

/**
 * The base Action class contains common shared methods used by many Classes that extend it.
 */
public abstract class BaseAction extends Action {

	/**
	 * @param request
	 * @param key
	 * @param value
	 */
	protected void setSession(HttpServletRequest request, String key, Object value) {
		HttpSession session = request.getSession();
		Object exisingValue = session.getAttribute(key);
		// Removing first means session listeners see a removal followed by an addition rather than
		// a replacement.
		if (exisingValue != null) {
			session.removeAttribute(key);
		}
		session.setAttribute(key, value);
	}

	/**
	 * @param request
	 * @param key
	 */
	protected Object getSession(HttpServletRequest request, String key) {
		// A null request gives null instead of throwing.
		if (request != null) {
			return request.getSession().getAttribute(key);
		} else {
			return null;
		}
	}

	/**
	 * @param request
	 * @param key
	 * @param value
	 */
	protected void setRequest(HttpServletRequest request, String key, Object value) {
		request.setAttribute(key, value);
	}

	protected String getValue(HttpServletRequest request, String requestParameterName) {
		return request.getParameter(requestParameterName);
	}

	/**
	 * Static, so it can be used without an action instance. Throws with the localized server-down
	 * message when either the UserManager or its application is missing.
	 */
	public static WarrantyAnalysisApplication getApplication(HttpServletRequest request) throws Exception {
		//get user manager from session
		HttpSession session = request.getSession();
			UserManager userManager = (UserManager)session.getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
		if(userManager != null)
		{
			// make sure that application is initialized
			WarrantyAnalysisApplication application = userManager.getWarrantyAnalysisAplication();
			if(application != null){
				return application;
			}
		}
		throw new Exception(WebUtil.getStringResource("EmergingIssuesList.error.SWAServerDown.txt", request));
	}

	/**
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	protected int getInt(String value, int defaultValue) {
		return WebUtil.getInt(value, defaultValue);
	}

	/**
	 * @param value
	 * @return
	 */
	protected boolean getBoolean(String value) {
		return WebUtil.getBoolean(value);
	}

	protected String getImageContentType() {
		String contentType = Configuration.CONFIG_PARAM_IMAGE_CONTENT_TYPE.getValue();
		// Falls back to PNG when no content type is configured.
		if (contentType == null) {
			contentType = "image/png";
		}
		return contentType;
	}

	protected void setServletContext(HttpServletRequest request, String key, Object value) {
		// The context key is prefixed with the swa_sessionid request attribute, keeping entries
		// apart per session in the application-wide context. Without that attribute the prefix is
		// the text "null".
		String swaSessionId = (String) request.getAttribute("swa_sessionid");
		ServletContext context = request.getSession().getServletContext();
		context.setAttribute(swaSessionId+ key, value);
	}


	/**
	 * If user is Admin, Data Admin, Data Analyst, Batch Admin then
	 * user has all the privileges.
	 * @param warrantyAnalysisApplication
	 * @return
	 */
	protected boolean hasRestrictedUserPrivileges(WarrantyAnalysisApplication warrantyAnalysisApplication) {
		// Currently the same test as the drill-down privilege.
		return hasDrillDownPrivilege(warrantyAnalysisApplication);
	}


	/**
	 * Checks whether EI access is denied for the user.
	 * @param warrantyAnalysisApplication
	 * @return
	 */
	protected boolean isDeniedEIAccess(WarrantyAnalysisApplication warrantyAnalysisApplication) {
		boolean eiAccessDenied = false;
		UserPrivs userPrivs = warrantyAnalysisApplication.getSessionInfo().getUserPrivs();
		// Only an explicit DENIED counts as denied; any other value allows access.
		if(userPrivs.getEIAccess().equals(EIAccess.DENIED)) {
			eiAccessDenied = true;
		}
		return eiAccessDenied;
	}

	/**
	 * If user is Admin, Data Admin, Data Analyst, Batch Admin then
	 * user has all the drill down privileges.
	 * @param warrantyAnalysisApplication
	 * @return
	 */
	protected boolean hasDrillDownPrivilege(WarrantyAnalysisApplication warrantyAnalysisApplication) {
		// default to most restrictive privilege
		boolean hasPrivilege = false;

		// A missing application or session info leaves the most restrictive answer, false.
		if(warrantyAnalysisApplication != null) {
			SessionInfo sessionInfo = warrantyAnalysisApplication.getSessionInfo();
			if (sessionInfo != null) {
				UserPrivs privilege = sessionInfo.getUserPrivs();
				if (privilege.isBatchAdministrator()
						|| privilege.isDataAdministrator()
						|| privilege.isDataAnalyst()
						|| privilege.isSWAAdmin()) {
					hasPrivilege = true;
				}
			}
		}

		return hasPrivilege;
	}

	/**
	 * get the Locale set in the portlet request
	 * @param request
	 * @return Locale
	 */
	protected Locale getLocale(HttpServletRequest request){
		// Null when the portlet has not set the attribute.
		Locale locale = (Locale)request.getAttribute("user.locale");
		return locale;
	}

	/**
	 * Sets the given comparator on every column of the table model.
	 * @param model
	 * @param comparator
	 */
	protected void setColumnComparator(SortableTableModelAdapter model, Comparator comparator) {

		// Does nothing when the model or the comparator is null. Comparators are registered by
		// column name, so columns with the same name share one entry.
		if (model != null && comparator != null) {

			int columnCount = model.getColumnCount();
			for (int colIndex = 0; colIndex < columnCount; colIndex++) {
				String colName = model.getColumnName(colIndex);
				model.setColumnComparator(colName, comparator);

			}
		}
	}
}
