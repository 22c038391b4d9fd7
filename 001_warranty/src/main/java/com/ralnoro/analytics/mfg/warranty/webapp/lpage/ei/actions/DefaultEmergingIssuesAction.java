package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserPrivs;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EICategoryResults;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Description:
 * Default Action to create and load the Emerging Issues. Loads the
 * EI Category results and the EI Alert Filters.
 *
 */
public class DefaultEmergingIssuesAction extends BaseAction
{
	/**
	 * This is only the starting capacity of the lists. They still grow if getEITypes returns more
	 * categories.
	 */
	private static final int NO_OF_EI_CATEGORIES = 3;

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute( final ActionMapping aActionMapping, final ActionForm aActionForm, final HttpServletRequest aRequest, final HttpServletResponse aResponse ) throws Exception
	{
		try
		{
			// If the session has no user manager, the resulting NullPointerException is caught
			// below and shown as the standard error.
			UserManager manager = (UserManager) aRequest.getSession().getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
			WarrantyAnalysisApplication application = manager.getWarrantyAnalysisAplication();
			// A null application is reported with the localized server-down message rather than
			// failing later.
			if ( application == null )
			{
				throw new Exception(WebUtil.getStringResource("EmergingIssuesList.error.SWAServerDown.txt", aRequest));
			}

			// Access is checked before the workspace is fetched, so denied users never touch it.
			if ( isDeniedEIAccess(application) )
			{
				return aActionMapping.findForward("EI_ACCESS_DENIED_ACTION");
			}

			EIWorkspaceProxy workspace = application.getEIWorkspace();
			if ( workspace == null )
			{
				throw new Exception(WebUtil.getStringResource("EmergingIssuesList.error.NoEIWorkspace.txt", aRequest));
			}
			// Category results are stored before alert filters. If this step throws, the filters
			// in the session are not refreshed.
			loadEIRunGroups( workspace, aRequest );
			loadEIAlertFilters( workspace, aRequest );
			return aActionMapping.findForward("FETCH_EI_DETAILS_ACTION");

		}
		catch( Exception e )
		{
			aRequest.setAttribute("standardException", e);
			return aActionMapping.findForward("STANDARD_ERROR");
		}
	}


	/**
	 * Gets all the available Alert Filters based on the user privileges and
	 * stores it in the session.
	 *
	 * @param aEiWorkspaceProxy the proxy Object
	 * @param aRequest - The servlet request object
	 * @throws Exception
	 */
	private void loadEIAlertFilters( final EIWorkspaceProxy aEiWorkspaceProxy, final HttpServletRequest aRequest ) throws Exception
	{
		WarrantyAnalysisApplication application = getApplication(aRequest);
		UserPrivs userPrivs = application.getSessionInfo().getUserPrivs();
		List eIAlertFilters = EIAlertFilter.getEIAlertFiltersBasedOnPrivilege(userPrivs);
		// The filters are chosen from the privileges of the session's application, not from the
		// workspace passed in.
		setSession(aRequest,"ei_alert_filters",eIAlertFilters);
	}


	/**
	 * Gets all EI categories, creates the Category Result and stores in Session.
	 *
	 * @param aEiWorkspaceProxy
	 * @param aRequest             - The servlet request object
	 * @throws Exception
	 */
	private void loadEIRunGroups( final EIWorkspaceProxy aEiWorkspaceProxy, final HttpServletRequest aRequest ) throws Exception
	{
		List eiCategoryResults = getEICategoryResults(aEiWorkspaceProxy, aRequest);
		setSession(aRequest,"ei_category_list",eiCategoryResults);
	}


	/**
	 * Gets all the EI Categories and creates EI Results for each category and
	 * stores it in a list.
	 *
	 * @param aEiWorkspaceProxy
	 * @param aRequest
	 * @return The list of category results
	 * @throws Exception
	 */
	private List getEICategoryResults( final EIWorkspaceProxy aEiWorkspaceProxy, final HttpServletRequest aRequest ) throws Exception
	{
		// The locale comes from a request attribute and is passed on even if that attribute is
		// unset.
		final Locale locale = (Locale) aRequest.getAttribute("user.locale");
		List eiCategoryResults = new ArrayList(NO_OF_EI_CATEGORIES);
		List eiCategoriesList = new ArrayList(NO_OF_EI_CATEGORIES);
		eiCategoriesList = aEiWorkspaceProxy.getEITypes();
		Iterator eiCategories = eiCategoriesList.iterator();
		EIType eiType = null;
		List runGroupsList = null;
		EICategoryResults result = null;

		// Builds one result per EI type, in the order getEITypes returns them. An empty type list
		// stores an empty list.
		while ( eiCategories.hasNext() )
		{
			eiType = (EIType) eiCategories.next();
			result = new EICategoryResults(eiType, locale);
			eiCategoryResults.add(result);
		}

		return eiCategoryResults;
	}
}
