package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds table metadata for an embedded EI table. It first consumes the "itcRuntimeColumnMetadata"
 * intertask result. It then decides whether the COSTINDEX column may be shown and, for automated
 * or analytical alert tables, publishes that decision as "isCostIndexAccessible" for later tasks.
 * Next it gathers, and removes, each dynamic picklist that EmbeddedTableMetadataFactory expects
 * for the table. The factory then assembles the metadata, and the result is returned under
 * "itcParamTableMetadata".
 */
public class FetchEmbeddedTableMetadataTask extends BaseSqlTask
{
   protected TableDescriptor _td;
   /**
    * This may be null; lookups then use the descriptor's table name instead, but the factory still
    * receives the original value.
    */
   protected String _tableMetadataBaseName;
   protected boolean _doPaging;
   
   /**
    * @param tableMetadataNameName - the name corresponding to a supported EI table
    */
   public FetchEmbeddedTableMetadataTask(SessionInfo si, TableDescriptor td, String tableMetadataNameName, boolean doPaging)
   {
      super(si);
      _td = td;
      _doPaging = doPaging;
      _tableMetadataBaseName = tableMetadataNameName;
   }     
   
   /**
    * The result name for the Table metadata, stored as an intertask result
    */   
   public String getResultName()
   {
      return "itcParamTableMetadata";
   }
   
   public boolean assignInfoMapForSecurity()
   {
      return true;
   }
   
   @Override
   protected Object doExecute(Connection dbx) throws WarrantyException 
   {
      //InterTask results are key-value pairs.  Callers of this task
      //should get this value by passing the key, which is provided by getResultName();
      TableMetadata tableMeta = null;
      try
      {
         List columnRuntimeMetadata = (List) getInterTaskResult("itcRuntimeColumnMetadata");
         removeInterTaskResult("itcRuntimeColumnMetadata");
         
         // Retrieve dynamic picklists, if any
         //
         Map fieldPicklists = null;
         String tableLookupName = _tableMetadataBaseName;
         if(tableLookupName == null) tableLookupName = _td.getName();
         // The default is true. It is only overridden when info map security is on and the table
         // serves automated or analytical alerts.
         boolean isCOSTINDEXAccessible = true;
         boolean isForAutoOrAnalyticalAlert = EmbeddedTableMetadataFactory.isForAutomatedOrAnalyticalAlerts(tableLookupName);
         if(AppCon.getQueueConfig().isInfoMapSecurityEnabled() && isForAutoOrAnalyticalAlert)
         {            
            EIWorkspaceReader reader = new EIWorkspaceReader(getSQLUtil(), dbx);
            isCOSTINDEXAccessible = reader.isCOSTINDEXAccessible();
         }
         // The flag is published for these tables even when security is off, in which case it is
         // TRUE. Other tables never publish it.
         if(isForAutoOrAnalyticalAlert)
         {
            insertInterTaskResult("isCostIndexAccessible", isCOSTINDEXAccessible ? Boolean.TRUE : Boolean.FALSE);
         }
         // The cost-index flag can change which picklist names are expected. fieldPicklists stays
         // null when no names are returned.
         List pickListNames = EmbeddedTableMetadataFactory.getExpectedDynamicPickListNames(tableLookupName,isCOSTINDEXAccessible);
         for(int nameIdx = 0; pickListNames != null && nameIdx < pickListNames.size(); nameIdx++)
         {  
            if(fieldPicklists == null)
            {
               fieldPicklists = new HashMap();
            }
            String listName = (String) pickListNames.get(nameIdx);
            Object list = getInterTaskResult(listName);
            // Every expected picklist must already be present as an intertask result. A missing
            // one raises IllegalStateException, which the catch below turns into a
            // WarrantyException.
            if(list == null) throw new IllegalStateException("Failed to find table column picklist for name ["+listName+"]");
            fieldPicklists.put(listName, list);
            // Removing each picklist after copying it into the map stops it from passing on to
            // later tasks.
            removeInterTaskResult(listName);
         }
         tableMeta =  EmbeddedTableMetadataFactory.getEmbeddedTableMetadata(_doPaging,getSQLUtil(), dbx, _td, _tableMetadataBaseName, fieldPicklists, columnRuntimeMetadata, isCOSTINDEXAccessible);        
      }
      catch(Exception e)
      {
         // Every failure in this method, including WarrantyException and the picklist check, is
         // rewrapped here with the original kept as the cause.
         throw new WarrantyException("Failed to retrieve all rows in "+getClass().getName(), e);
      }
      return tableMeta;
   }   
}
