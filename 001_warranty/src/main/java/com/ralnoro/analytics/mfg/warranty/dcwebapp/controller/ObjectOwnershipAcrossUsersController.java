/*
 * Runs a metadata-object query command and puts its result list in the model as modattrObjects for
 * the ownership view. Any failure reaches the caller as a QueuingException that names this
 * controller.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.queue.GetAllExistingMetadataObjectsByTypeAndUserCommand;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller for viewing the metadata object ownership across users.
 */
public class ObjectOwnershipAcrossUsersController extends BaseNavigationController 
{
   @Override
   protected String getViewTitleKey() 
   {
      return "jobStat.objectOwnershipAcrossUsers.txt";
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void initializeModel(Map<String,Object> model, HttpServletRequest request) throws QueuingException 
   {  
      try
      {
         GetAllExistingMetadataObjectsByTypeAndUserCommand cmd = new GetAllExistingMetadataObjectsByTypeAndUserCommand();
         // The command returns an untyped result, which is cast to a raw List, so a result of
         // another type throws ClassCastException.
         List objs = (List)cmd.execute();
         
         // Push model attributes
         model.put("modattrObjects", objs);
      } 
      catch( Exception e) 
      {
         // The catch also takes runtime exceptions, so callers only ever see QueuingException.
         throw new QueuingException("Failed to initialize the model for " + getClass().getName(), e);
      }
   }
}
