package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ResultsMigrationController extends BaseNavigationController {
  // *******************************************************
  // ** Protected for base class
  // *******************************************************
  protected String getViewTitleKey() {
    return "jobStat.reExecuteMigratedAnalysisDefinitions.title.txt";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initializeModel(Map<String,Object> model, HttpServletRequest request) throws QueuingException {  
    try
    {
      // Cast to concrete interface
      QueueManagerProxy proxy = (QueueManagerProxy) this.getQM(request);
      int jobSynchMinutes = AppCon.getQueueConfig().getQueueJobControlTableSynchIntervalMinutes();
      
      // Determine whether or not this is a fix up or not
      String fixUpFlag = request.getParameter("FixUp");
      boolean isFixUpRequest = (fixUpFlag != null) && fixUpFlag.equalsIgnoreCase("Y"); 

      // Determine whether or not this is a reset request
      String resetFlag = request.getParameter("Reset");
      boolean isResetRequest = (resetFlag != null) && resetFlag.equalsIgnoreCase("Y"); 

      // When the interval is zero or negative, FixUp and Reset are both ignored and nothing is
      // invoked. The user is sent to the message page, which reads TitleKey and MesgKey from this
      // query string.
      if (jobSynchMinutes <= 0) 
      {  
         // Do not allow migrating the spec if job synch is turned
         // off
         String redirectOverride = "messagePage.dc" +
      	       "?TitleKey=jobStat.messagePage.systemMessage.txt" +
      	       "&MesgKey=jobStat.migrationIncompatibleWithJobControlSynch.txt";
         model.put( "modattrRedirectOverride", redirectOverride );
      }
      else {
         // FixUp is checked first, so when both FixUp and Reset are "Y", only the re-execution
         // runs.
         if ( isFixUpRequest ) 
         {
            // Request to re-execute the migrated analysis definitions
            proxy.invokeMigratedAnalysisExecution();
  
            // Give our name as redirect (to show them that the request
            // has been accepted)
            String redirectOverride = "reExecuteMigratedAnalyses.dc";
  
            // Both actions redirect to the same page with no flags set, so reloading it does not
            // repeat the action.
            model.put( "modattrRedirectOverride", redirectOverride );
         } 
         else if ( isResetRequest ) {
            // Request to reset the analyses whose migration failed
            proxy.invokeResetFailedMigrationAnalyses();
  
            // Give our name as redirect (to show them that the request
            // has been accepted)
            String redirectOverride = "reExecuteMigratedAnalyses.dc";
  
            model.put( "modattrRedirectOverride", redirectOverride );
         } 
         else {
            // Request to list analysis definitions to migrate
            // and to indicate whether or not migration was already requested.
            List
            migrationSpecs = proxy.getAnalysisDefinitionsToMigrate();
            boolean isMigrationInProgress = proxy.isMigrationStarted();
            
            // Outside a running migration, no refresh attribute is set, leaving whatever refresh
            // the view uses by default.
            if ( isMigrationInProgress ) 
            {
               // Force a refresh rate of once every 30 seconds
               model.put("modattrViewRefreshSeconds", 30 );
            }
            // Push model attributes
            model.put( "modattrMigrationSpecs", migrationSpecs );
            // The flag is passed on in both cases, so the view can show whether migration was
            // already requested.
            model.put( "modattrMigrationInProgress", isMigrationInProgress);
         }
      }
    } catch( Exception e) 
    { 
      throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e);
    }
  }
}
