package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * This task is used for location and retrieving the catalog entries for the THRESHOLD alert results of
 * an analysis/run group.   
 */
public class FetchEIThresholdAlertResultsListTask extends BaseEISASCatalogTask{
   
   /**
    * Must not be null; doExecute reads it without a check.
    */
   private List<ID> _alertIds;

   /**
    * Class constructor.
    * @param si Session information object.
    * @param alertOrganizerId ID of the run group that contains the report.
    * @param alertIds The IDs of the alert.
    * @param clone True if the graph is being cloned
    */
   public FetchEIThresholdAlertResultsListTask(SessionInfo si, ID alertOrganizerId, List<ID> alertIds, boolean clone) {
      super(si, alertOrganizerId, clone);
      this._alertIds = alertIds;
   }//end constructor
   
   
   /**
    * The name of the result to be stored in the interim store.
    * @return The name of the result to be stored in the interim store.
    */
   @Override
   public String getResultName() {
      // Fixed interim key for the descriptor list built here.
      return "eiInternal.finalGraphicResults";
   }//end getResultName
   
   
   /**
    * return a List<EIAlertGraphicsDescriptor> of the results associated with the specified alert IDs.
    */
   @Override
   protected Object doExecute() throws WarrantyException {//for the THRESHOLD type
      List<EIAlertGraphicsDescriptor> results = new ArrayList<EIAlertGraphicsDescriptor>();
      
      try {
         // One attribute object is reused for every alert. Its report ID is reset before each
         // lookup, so the catalog entry name always follows the current alert.
         EICatalogAttributes catAttrs = new EICatalogAttributes(EIType.THRESHOLD);
         ID alertId = null;
         
         //For each alert
         for (int alertIdx = 0; alertIdx < this._alertIds.size(); alertIdx++) {
            AnalysisResult result = null;
            
            //get the alert
            alertId = this._alertIds.get(alertIdx);
            String alertIdStr = alertId.getInternalRep();
            catAttrs.setReportId(alertIdStr);
            
            // throw exception if cannot retrieve an assigned alert
            try {
               // If any single alert cannot be read, the whole task fails and no partial list is
               // returned.
               result = this.getAnalysisResult(EIType.THRESHOLD, this._alertOrganizerId, alertId, catAttrs);
            }
            catch (Exception e) {
               throw new WarrantyException("Failed to get analysis results for alert [" + alertId.getInternalRep()
                     + "]", e);
            }
            //create a EIAlertGraphicsDescriptor for return
            results.add(new EIAlertGraphicsDescriptor(alertId, result));
         }//end for
         
      }
      catch (Exception e) {
         // This also wraps the per-alert exception above, so the message naming the alert ID
         // appears as the cause.
         throw new WarrantyException("Failed to execute results retrieval task for Emerging Issues", e);
      }

      return results;
   }//end doExecute


   @Override
   protected String getCatalogEntryName(EICatalogAttributes attrs) {
      // The entry name depends only on the report ID set on the attributes.
      String metaFileName = MiscUtil.getMetaXMLFileName(attrs.getReportId());
      return metaFileName;
   }

}
