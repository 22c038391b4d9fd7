package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.export.HeadlessGraphicRenderer;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.DefaultGraphicsAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EICategoryResults;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Description:
 * Defines the behavior for displaying the emerging issues graphs
 *
 */
public class DisplayEIGraphAction extends DefaultGraphicsAction
{
	/**
	 * Returned by getPrefix.
	 */
	private static final String EI_GRAPH_PREFIX = "alerts.graphics.";

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute( final ActionMapping aActionMapping, final ActionForm aActionForm, final HttpServletRequest aRequest, final HttpServletResponse aResponse ) throws Exception
	{
		// These three lookups run outside the try, so a WarrantyException from getRunGroupId
		// leaves execute instead of reaching the error page.
		ID alertKey = getAlertKey(aRequest);
		String categoryId = getSelectedCategoryId(aRequest);
		// -1 is the fallback passed to getInt when the category id is missing or not numeric.
		ID runGroupId = getRunGroupId(aRequest, getInt(categoryId,-1));

		try
		{
			// A request whose run group cannot be resolved gets the localized invalid-request
			// message.
			if ( alertKey == null || runGroupId == null )
			{
				throw new WarrantyException(WebUtil.getStringResource("DisplayEIGraphAction.invalid.request.txt", aRequest));
			}

			final UserManager manager = (UserManager) aRequest.getSession().getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
			final WarrantyAnalysisApplication application = manager.getWarrantyAnalysisAplication();

			EIWorkspaceProxy eiWorkspace = application.getEIWorkspace();
			// For threshold categories no label is set.
			setAlertOrganizerLabel(eiWorkspace,categoryId,runGroupId,aRequest);

			// This must run before the access check, because getAnalysisResult sets the
			// "isEIAlertAccessible" attribute that the check reads. Graphics are already in the
			// session when access is refused.
			loadEmergingIssues(eiWorkspace, aRequest, categoryId, runGroupId, alertKey);

			if ( !isEIAlertAccessible(aRequest) )
			{
				return aActionMapping.findForward("EI_RUNGROUP_ACCESS_DENIED");
			}

			// Only reached when the alert is accessible.
			setAnalyzeInProjectPrivileges(aRequest, application);
		}
		catch( WarrantyException e )
		{
			aRequest.setAttribute("standardException", e);
			return aActionMapping.findForward("STANDARD_ERROR");
		}

		return aActionMapping.findForward("STANDARD_DISPLAY");
	}


	/**
	 * Set the alert organizer label to the request
	 *
	 * @param aEiWorkspace
	 * @param aCategoryId
	 * @param aRunGroupId
	 * @param aRequest
	 * @throws WarrantyException
	 */
	protected void setAlertOrganizerLabel( EIWorkspaceProxy aEiWorkspace, String aCategoryId, ID aRunGroupId, HttpServletRequest aRequest ) throws WarrantyException
	{
		if ( !isSelectedCategoryOfTypeEIThreshold(aRequest) )
		{
			// If the category results or the organizer is missing, "selectRunGroupLabel" is simply
			// left unset.
			EICategoryResults categoryResults = EICategoryResults.getEICategoryResult(aCategoryId,aRequest);
			if( categoryResults != null )
			{
				// The organizer is matched by the run group id in its string form.
				EIAlertOrganizer alertOrganizer = categoryResults.getEIAlertOrganizerDescriptor(aRunGroupId.toString(),aRequest);
				if( alertOrganizer != null )
				{
					aRequest.setAttribute("selectRunGroupLabel",alertOrganizer.getName());
				}
			}
		}
	}


	/**
	 * Set the Analyze in Project privileges for the request
	 * 
	 * @param aRequest				Servlet request
	 * @param aApplication			WarrantyAnalysisApplication
	 */
	private void setAnalyzeInProjectPrivileges ( HttpServletRequest aRequest, WarrantyAnalysisApplication aApplication ) 
	{
		// the link is shown only with the drill-down privilege
		boolean hasAnallyzeInProjectPrevileges = hasDrillDownPrivilege(aApplication);
		boolean showAnallyzeInProjectLink = false;
		if(hasAnallyzeInProjectPrevileges)
		{
			showAnallyzeInProjectLink = true;
		}
		 // The flag is always set, as a Boolean, so the page never finds it missing.
		 setRequest(aRequest, "showAnalyzeInProjectLink", new Boolean(showAnallyzeInProjectLink));
	}


	/**
	 * Gets the EI Run Group ID based on the category
	 *
	 * @param aRequest
	 * @param aCategoryId The selected category
	 * @return The Run Group ID for the selected run group
	 * @throws WarrantyException
	 */
	protected ID getRunGroupId( final HttpServletRequest aRequest, final int aCategoryId )
			throws WarrantyException
	{
		// Returns null when no descriptor matches the request's "selectedRunGroupId". Execute
		// turns that into the invalid-request error.
		ID runGroupId = null;
		String runGroupDescriptorId = aRequest.getParameter("selectedRunGroupId");
		EIType type = getCategory(aCategoryId, aRequest);
		EIAlertOrganizer descriptor = getRunGroupDescriptor(aRequest, type, runGroupDescriptorId);
		if ( descriptor != null )
		{
			runGroupId = descriptor.getId();
		}

		return runGroupId;
	}


	/**
	 * Loads the Emerging Issues
	 *
	 * @param aEiWorkspaceProxy
	 * @param aRequest
	 * @param aCategoryId
	 * @param aRunGroupId
	 * @param aAlertKey
	 * @throws Exception
	 */
	protected void loadEmergingIssues( EIWorkspaceProxy aEiWorkspaceProxy, final HttpServletRequest aRequest,
												final String aCategoryId,
												final ID aRunGroupId,
												final Object aAlertKey )
			throws Exception
	{
		// Overridable hook. The default renders the graphics for HTML display.
		loadEmergingIssuesForHtmlDisplay(aEiWorkspaceProxy, aRequest, aCategoryId, aRunGroupId, aAlertKey);
	}


	/**
	 * Loads the emerging issues graph
	 *
	 * @param aEiWorkspaceProxy
	 * @param aRequest
	 * @param aCategoryId
	 * @param aRunGroupId
	 * @param aAlertKey
	 * @throws WarrantyException
	 * @throws Exception
	 */
	private void loadEmergingIssuesForHtmlDisplay( final EIWorkspaceProxy aEiWorkspaceProxy,
												final HttpServletRequest aRequest,
												final String aCategoryId,
												final ID aRunGroupId,
												final Object aAlertKey)
	throws WarrantyException, Exception
	{
		// read the alert graphics from EI
		EIType eiCategoryType = getCategory(getInt(aCategoryId, -1), aRequest);
		// Besides the result, this stores the alert's accessibility in the request.
		final AnalysisResult analysisResult = getAnalysisResult(aRequest, aEiWorkspaceProxy, aRunGroupId, eiCategoryType, aAlertKey);
		final Locale locale = getLocale(aRequest);
		final UserManager userMgr = getUserManager(aRequest);
		final List mappings = createGraphics(userMgr, analysisResult, eiCategoryType.getMetadataName(), locale);
		setGraphicsInSession(aRequest,mappings);

		Boolean showGraphTable = getShowGraphTable(aRequest);
		// Never null here, because getShowGraphTable always creates a Boolean.
		if ( showGraphTable )
		{
			setEIgraphTableInSession(aRequest,analysisResult,locale);
		}

		// Set in both branches so the page sees an explicit false outside the threshold category.
		setRequest(aRequest, "showEIGraphTable", showGraphTable);
	}


	/**
	 * Graph tables are shown only in the threshold category.
	 */
	private Boolean getShowGraphTable( final HttpServletRequest aRequest )
	{
		// if in EI "Threshold" category then, show the graph tables
		boolean isEIThreshold = isSelectedCategoryOfTypeEIThreshold(aRequest);
		Boolean showGraphTable = new Boolean(isEIThreshold);
		return showGraphTable;
	}


	/**
	 * Reads the graphics for the Emerging Issues Alert, stores its
	 * accessibility in the request and returns its analysis result
	 *
	 * @param aRequest
	 * @param aEiWorkspaceProxy
	 * @param aRunGroupId
	 * @param aEiCategoryType
	 * @param aAlertKey
	 * @return The analysis result of the alert
	 * @throws WarrantyException
	 */
	protected AnalysisResult getAnalysisResult( final HttpServletRequest aRequest,
												final EIWorkspaceProxy aEiWorkspaceProxy,
												final ID aRunGroupId,
												final EIType aEiCategoryType,
												final Object aAlertKey )
	throws WarrantyException
	{
		// Exactly one key is requested, so only the first descriptor is read.
		final List keys = new ArrayList(1);
		keys.add(aAlertKey);
		boolean includeBaseLine = includeBaselineGraphics();
		List alertDesciptorList = aEiWorkspaceProxy.readAlertGraphics(aRunGroupId, aEiCategoryType, keys, includeBaseLine, false);
		EIAlertGraphicsDescriptor graphicsDescriptor = null;
		AnalysisResult analysisResult = null;
		// Assumes the workspace returns at least one descriptor. An empty list throws
		// IndexOutOfBoundsException, which the WarrantyException handler does not catch.
		graphicsDescriptor = (EIAlertGraphicsDescriptor) alertDesciptorList.get(0);
		analysisResult = graphicsDescriptor.getAnalysisResult();
		// Stored as a Boolean and read back by isEIAlertAccessible.
		aRequest.setAttribute("isEIAlertAccessible", graphicsDescriptor.isAccessible());
		return analysisResult;

	}


	/**
	 * Creates EI Graph Tables from the AnalysisResult Object
	 *
	 * @param aRequest
	 * @param aAnalysisResult
	 * @param locale
	 * @throws Exception
	 */
	private void setEIgraphTableInSession( final HttpServletRequest aRequest, final AnalysisResult aAnalysisResult, final Locale locale )
	throws Exception
	{
		List eiGraphTableModels =  getTableModels(aAnalysisResult,aRequest,locale);
		setTablesInSession(aRequest,eiGraphTableModels);
	}


	/**
	 * Checks whether the selected category is EI threshold or not
	 * @param aRequest
	 * @return True if the category is EI threshold
	 */
	private boolean isSelectedCategoryOfTypeEIThreshold( final HttpServletRequest aRequest )
	{
		// Re-reads and re-parses the category from the request on every call, with -1 as the
		// fallback.
		String categoryId = getSelectedCategoryId(aRequest);
		EIType type = getCategory(getInt(categoryId, -1), aRequest);
		boolean result;
		// Compares ordinal values, not instances.
		if ( type.getOrdinalValue() == EIType.THRESHOLD.getOrdinalValue() )
		{
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}


	/**
	 * Gets the Alert Key for the selected alert
	 *
	 * @param aRequest
	 * @return Alert Key
	 */
	protected ID getAlertKey( final HttpServletRequest aRequest )
	{
		// An ID is built from whatever the parameter holds, so this method never returns null.
		ID result = null;
		String alertKey = aRequest.getParameter("selectedAlertKey");
		result = new ID(alertKey);
		return result;
	}


	/**
	 * Key prefix under which the graphics list is stored.
	 */
	@Override
	protected String getGraphKeyPrefix()
	{
		return "emergingIssuesGraphicsList";
	}


	/* (non-Javadoc)
	 * @see com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.DefaultGraphicsAction#getCategory(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected String getCategory( final HttpServletRequest aRequest )
	{
		String eiCategory = aRequest.getParameter("selectedEICategoryName");
		return eiCategory;
	}


	/**
	 * Same parameter that getRunGroupId resolves.
	 */
	@Override
	protected String getOptionalKey( final HttpServletRequest aRequest )
	{
		String runGroupDescriptorId = aRequest.getParameter("selectedRunGroupId");
		return runGroupDescriptorId;
	}


	/**
	 * Always reports an optional key, which getOptionalKey supplies.
	 */
	@Override
	protected boolean hasOptionalKey()
	{
		return true;
	}

	@Override
	protected String getTableKeyPrefix()
	{
		return "eiGraphTable";
	}


	/**
	 * The renderer's fixed height is the fallback passed to getInt when the configured value is
	 * absent or not numeric.
	 */
	@Override
	protected int getGraphicsHeight()
	{
		String height = Configuration.CONFIG_PARAM_ALERT_GRAPHICS_HEIGHT.getValue();
		int componentHeight = getInt(height,HeadlessGraphicRenderer.getFixedGraphicsHeight());
		return componentHeight;
	}


	/**
	 * Same rule as the height: the renderer's fixed width is the fallback.
	 */
	@Override
	protected int getGraphicsWidth()
	{
		String width = Configuration.CONFIG_PARAM_ALERT_GRAPHICS_WIDTH.getValue();
		int componentWidth = getInt(width,HeadlessGraphicRenderer.getFixedGraphicsWidth());
		return componentWidth;
	}


	/* (non-Javadoc)
	 * @see com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.DefaultGraphicsAction#getPrefix()
	 */
	@Override
	protected String getPrefix()
	{
		return EI_GRAPH_PREFIX;
	}


	/**
	 * A missing attribute, for example before getAnalysisResult has run, counts as not accessible.
	 */
	protected boolean isEIAlertAccessible( final HttpServletRequest aRequest )
	{
		Boolean isAccessible = (Boolean) aRequest.getAttribute("isEIAlertAccessible");
		if ( isAccessible != null && isAccessible.booleanValue() )
		{
			return true;
		}

		return false;
	}
}
