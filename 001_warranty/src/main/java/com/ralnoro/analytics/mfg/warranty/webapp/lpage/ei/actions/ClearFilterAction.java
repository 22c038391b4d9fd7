/*
 * A Struts action that loads the EI organization group details through BaseEIAction and forwards
 * to the standard display. If loading fails, it stores the exception in the request and forwards
 * to the standard error page instead. Its only table work is the performOperationOnTableProxy
 * override, which clears the table proxy's filter.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/*
 *  Title: ClearFilters Action
 * 
 *  Description: 
 *  
 *  Used to clear the Table filter of the currently displayed table.
 * 
 */
public class ClearFilterAction extends BaseEIAction
{

      /* (non-Javadoc)
       * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
       */
      @Override
      public ActionForward execute( ActionMapping aActionMapping, ActionForm aActionForm, HttpServletRequest aRequest, HttpServletResponse aResponse ) throws Exception
      {

            try
            {
                  loadEIOrganizationGroupDetails(aRequest);
            }
            catch( Exception e )
            {
                  // Any Exception, checked or unchecked, is caught and stored here for the
                  // STANDARD_ERROR page, so nothing propagates out of execute.
                  aRequest.setAttribute("standardException",e);
                  return aActionMapping.findForward("STANDARD_ERROR");
            }

            return aActionMapping.findForward("STANDARD_DISPLAY");
      }


      /* (non-Javadoc)
       * @see com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions.BaseEIAction#performOperationOnTableProxy(javax.servlet.http.HttpServletRequest, com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy)
       */
      @Override
      protected void performOperationOnTableProxy( HttpServletRequest aRequest, TableProxy aTableProxy ) throws WarrantyException
      {
            // The filter is cleared with no check on getFilter first.
            // DisplayEmergingIssuesDetailsAction clears only when a filter is present.
            aTableProxy.clearFilter();
      }
}
