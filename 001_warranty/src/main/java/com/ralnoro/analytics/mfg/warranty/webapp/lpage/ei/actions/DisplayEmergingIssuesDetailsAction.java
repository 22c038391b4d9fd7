/*
 * A Struts action that shows the tabular details of the EI run group selected earlier. It first
 * checks the header information from BaseEIAction and forwards to access denied when it is
 * explicitly inaccessible. It then reads the category, run group and alert filter ids from the
 * session and logs them. When a category is present, it loads the run group details; otherwise it
 * throws into its own catch, which forwards to STANDARD_ERROR. Its table hook clears the proxy's
 * filter only when one is set.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIHeaderInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.Log;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/*
 *  Title: Default Emerging Issues Details Action
 * 
 *  Description: Action to create and load the Emerging Issues Tabular Details
 * 
 */
public class DisplayEmergingIssuesDetailsAction extends BaseEIAction
{
	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute( ActionMapping aActionMapping, ActionForm aActionForm, HttpServletRequest aRequest, HttpServletResponse aResponse ) throws Exception
	{
		try
		{		
			EIHeaderInformation eiHeaderInformation = getEIHeaderInformation(aRequest);
			// A null header is treated as accessible; only an explicit false denies access.
			if ( eiHeaderInformation != null && eiHeaderInformation.isAccessible() == false )
			{
				return aActionMapping.findForward("EI_RUNGROUP_ACCESS_DENIED");
			}  
			
			Log logger = Log.getInstance(getClass().getName());
			// These ids come from the session rather than from request parameters, as the graph
			// actions use.
			String selectedCategoryId = (String) getSession(aRequest, "selectedEICategoryName");
			logger.debug("selected Category ["+selectedCategoryId+"]");
			String selectedRunGroupId = (String) getSession(aRequest, "selectedRunGroupId");
			logger.debug("selected Run Group ["+selectedRunGroupId+"]");
			// The alert filter is only logged here and is not passed to the loader.
			String selectedAlertFilter = (String) getSession(aRequest, "selectedEiAlertFilter");
			logger.debug("selected Alert Filter["+selectedAlertFilter+"]");
			// Only the category is required; a null selectedRunGroupId is passed through as is.
			if( selectedCategoryId != null )
			{
				EIWorkspaceProxy eiWorkspaceProxy = getEIWorkspaceProxy(aRequest);
				// The -1 is getInt's fallback value for the category id.
				int categoryId = getInt(selectedCategoryId,-1);
				loadEIRunGroupDetails(eiWorkspaceProxy, aRequest, categoryId, selectedRunGroupId);

				return aActionMapping.findForward("STANDARD_DISPLAY");
			}
			else
			{
				// This exception is caught just below, so a missing category ends at
				// STANDARD_ERROR with this localized message.
				throw new Exception(WebUtil.getStringResource("EmergingIssuesList.exception.noCategoryOrRunGroup.txt", aRequest));
			}
			
		}
		catch( Exception e )
		{
			setRequest(aRequest,"standardException",e);
			return aActionMapping.findForward("STANDARD_ERROR");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions.BaseEIAction#performOperationOnTableProxy(javax.servlet.http.HttpServletRequest, com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy)
	 */
	@Override
	protected void performOperationOnTableProxy(HttpServletRequest aRequest, TableProxy aTableProxy ) throws WarrantyException
	{
		TableFilter filter = aTableProxy.getFilter();
		// The filter is fetched first, so clearFilter is called only when a filter exists.
		if ( filter != null ){
		  aTableProxy.clearFilter();
		}
	}
}
