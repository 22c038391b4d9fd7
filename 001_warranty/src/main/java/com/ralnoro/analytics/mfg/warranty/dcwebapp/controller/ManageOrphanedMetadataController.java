package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller for viewable used to manage metadata objects that no longer 
 * have an associated row in the queue manager database.
 */
public class ManageOrphanedMetadataController extends BaseNavigationController {
  // *******************************************************
  // ** Private instance data
  // *******************************************************
  /**
   * Configured for this controller based upon controller bean definition.
   */
  private String metadataType;

  /**
   * Configured for this controller based upon controller bean definition.
   */
  private String titleKey;

  /**
   * Configured for this controller based upon controller bean definition.
   */
  private String redirectPage;

  /**
   * Configured for this controller based upon controller bean definition.
   */
  private boolean updateMetadataServer = false;

  // *******************************************************
  // ** Public configuration method
  // *******************************************************
  /**
   * Spring configuration method to set the metadata type parameter. Valid 
   * values are "DomainObjects" and "ServerObjects".
   * @param metadataType The metadata type.
   */
  public void setMetadataType(String metadataType) {
    // Matching is case-insensitive, and any value other than the two accepted types throws, so a
    // misconfigured bean fails when this setter runs. Only ServerObjects sets
    // updateMetadataServer, which is later passed to fixOrphanedData.
    this.metadataType = metadataType;
    if ( metadataType.equalsIgnoreCase("ServerObjects") ) {
      this.titleKey = "jobStat.orphanedMetadataObjects.title.txt";
      this.redirectPage = "manageOrphanedMetadataObjects.dc";
      updateMetadataServer = true;
    } else
    if ( metadataType.equalsIgnoreCase("DomainObjects") ) {
      this.titleKey = "jobStat.orphanedDomainObjects.title.txt";
      this.redirectPage = "manageOrphanedDomainObjects.dc";
      updateMetadataServer = false;
    } else {
      throw new IllegalArgumentException("Invalid metadata type parameter value: [" 
          + metadataType + "]"); 
    }    
  }

  // *******************************************************
  // ** Protected for base class
  // *******************************************************
  /**
   * {@inheritDoc}
   */
  @Override
  protected String getViewTitleKey() {
    // This stays null until setMetadataType has been called.
    return this.titleKey; 
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initializeModel(Map<String,Object> model, HttpServletRequest request) throws QueuingException {  
    try
    {
      // Must have a type configured
      if ( metadataType == null ) {
        // This covers a bean whose type was never set. The exception is wrapped below as a
        // QueuingException.
        throw new IllegalArgumentException("No value for metadata type was configured."); 
      }
      
      // Cast to concrete interface
      QueueManagerProxy queueMgr = (QueueManagerProxy) this.getQM(request);
      
      // Determine whether or not this is a fix up or not
      String fixUpFlag = request.getParameter("FixUp");
      // Only a FixUp value of "Y" or "y" starts the clean-up. A missing or any other value shows
      // the listing.
      boolean isFixUpRequest = (fixUpFlag != null) && fixUpFlag.equalsIgnoreCase("Y"); 
      
      // The fix-up branch does not build the listing itself. It redirects to the page set along
      // with the metadata type.
      if ( isFixUpRequest ) {
        // Queue server API call to clean up metadata
        queueMgr.fixOrphanedData( this.updateMetadataServer );
   
        // Give our name as redirect (to show them that the request
        // has been accepted)
        model.put("modattrRedirectOverride", this.redirectPage);
      } else {
        // Get information about the data that is orphaned and display
        List allOrphanedDataHeaders = queueMgr.getOrphanedDataManagementInformation();
        
        // Push model attributes
        model.put( "modattrOrphanedDataHeaders", allOrphanedDataHeaders );
      }
      
    } catch( Exception e) {
        throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e);
      }
  }
}
