package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertStatusType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.List;

/**
 * FetchEIStatusTypesTask.java
 * This task will fetch the EIAlertStatusType[] object that correlate to an EIStatusType. 
 * These represent the possible EI ALERT statuses.
 */
public class FetchEIStatusTypesTask extends BaseSqlTask {

   /**
    * Class Constructor
    * @param si Session information object.
    */
   public FetchEIStatusTypesTask(SessionInfo si) {
      super(si);
   }

   /**
    * The name of the result to be stored in the interim store.
    * @return The name of the result to be stored in the interim store.
    */
   @Override
   public String getResultName() {
      // Fixed interim key; commands that read the status types must use this exact name.
      return "itcAlertStatusTypes";
   }

   /**
    * Perform execution.
    * @param dbx Connection with which to perform sql
    * @return The status types.
    * @throws WarrantyException
    */
   @Override
   protected Object doExecute(Connection dbx) throws WarrantyException {
      EIAlertStatusType[] types = null;

      try {

         MetadataReader reader = new MetadataReader(getSQLUtil(), getJdbcConnection());
         List<EIAlertStatusType> typeObjs = reader.getEIStatusTypes();

         int count = typeObjs.size();
         // The list is copied into an array of the same length, so an empty list gives an empty
         // array, not null.
         types = new EIAlertStatusType[count];

         for (int i = 0; i < count; i++) {
            types[i] = typeObjs.get(i);
         }

      }
      catch (Exception ex) {
         // Failures are not thrown. The error is recorded with setExecutionError, and null is
         // returned instead of an array.
         Throwable t = new Exception("Failed to retrieve EI alert status types", ex);
         setExecutionError(t);
      }

      return types;
   }

}
