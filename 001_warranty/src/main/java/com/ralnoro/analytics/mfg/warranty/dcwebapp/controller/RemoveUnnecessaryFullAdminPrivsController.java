package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller for viewable used to remove the full admin privileges of non-administrators.
 */
public class RemoveUnnecessaryFullAdminPrivsController extends BaseNavigationController 
{
   // *******************************************************
   // ** Private instance data
   // *******************************************************
   /**
    * Page to redirect to after a fix up request.
    */
   private String redirectPage = "removeUnnecessaryFullAdminPrivs.dc";

   // *******************************************************
   // ** Protected for base class
   // *******************************************************
   /**
    * {@inheritDoc}
    */
   @Override
   protected String getViewTitleKey() 
   {
      return "jobStat.removeUnnecessaryFullAdminPrivs.title.txt";
   }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initializeModel(Map<String,Object> model, HttpServletRequest request) throws QueuingException {  
    try
    {
      // Cast to concrete interface
      QueueManagerProxy queueMgr = (QueueManagerProxy) getQM(request);
      
      // Determine whether or not this is a fix up or not
      String fixUpFlag = request.getParameter("FixUp");
      // Only "Y" in any case triggers removal. Without it, the same call runs with false.
      boolean isFixUpRequest = (fixUpFlag != null) && fixUpFlag.equalsIgnoreCase("Y"); 
      
      // With true, the privileges are removed, the returned counts are ignored and the page
      // redirects to itself. The preview stores its counts under modattrOrphanedDataHeaders, the
      // same key name that ManageOrphanedMetadataController uses.
      if ( isFixUpRequest ) {
        // Queue server API call to remove the privileges
        queueMgr.removeUnnecessaryFullAdminPrivs(true);
   
        // Give our name as redirect (to show them that the request
        // has been accepted)
        model.put("modattrRedirectOverride", redirectPage);
      } else {
        // Preview: get the counts without removing anything
        int[] counts = queueMgr.removeUnnecessaryFullAdminPrivs(false);

        // Push model attributes
        model.put( "modattrOrphanedDataHeaders", counts );
      }
    } catch( Exception e) {
        throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e);
      }
  }
}
