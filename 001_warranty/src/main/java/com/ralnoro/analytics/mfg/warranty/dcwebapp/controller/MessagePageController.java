/*
 * Fills the model of a generic message view from two request parameters, TitleKey and MesgKey,
 * which give the title and content message keys that the view shows.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MessagePageController extends BaseNavigationController
{
   /**
    * Returns an empty key because initializeModel puts the per-request title key into the model.
    */
   protected String getViewTitleKey()
   {
      return "";
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   protected void initializeModel(Map<String,Object> model, HttpServletRequest request) throws QueuingException {  
     try
     {
       // An absent parameter gives null, which is stored as is.
       String titleKey = request.getParameter("TitleKey");
       model.put("modattrViewTitleKey", titleKey);
       
       String messageKey = request.getParameter("MesgKey");
       model.put("modattrMessagePageContentKey", messageKey);
     } 
     catch( Exception e) 
     {
       throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e);
     }
   }
}
