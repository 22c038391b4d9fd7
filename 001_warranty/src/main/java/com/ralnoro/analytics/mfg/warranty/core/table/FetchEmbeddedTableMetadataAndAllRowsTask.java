package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds embedded table metadata and reads every row. Metadata is stored as itcParamTableMetadata,
 * and the rows become the itcParamTableFullData result.
 */
public class FetchEmbeddedTableMetadataAndAllRowsTask extends BaseSqlTask
{
   protected TableDescriptor _td;
   protected String _tableMetadataBaseName;
   protected String _orderByClause;
   
   /**
    * @param tableMetadataNameName - the name corresponding to a supported EI table
    * @param orderByClause - optional clause appended to the query, may be null
    */
   public FetchEmbeddedTableMetadataAndAllRowsTask(SessionInfo si, TableDescriptor td, String tableMetadataNameName, String orderByClause)
   {
      super(si);
      _td = td;
      _tableMetadataBaseName = tableMetadataNameName;
      _orderByClause = orderByClause;
   }     
   
   /**
    * The result name for the full table data, stored as an intertask result
    */   
   public String getResultName()
   {
      return "itcParamTableFullData";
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
      List allRows = null;
      try
      {
         List columnRuntimeMetadata = (List) getInterTaskResult("itcRuntimeColumnMetadata");
         // Consumed here, so later tasks never see it. A null value is passed on unchanged.
         removeInterTaskResult("itcRuntimeColumnMetadata");
         
         // Retrieve dynamic picklists, if any
         //
         Map fieldPicklists = null;
         String tableLookupName = _tableMetadataBaseName;
         // Without an explicit metadata name, the table's own name selects the metadata and
         // picklists.
         if(tableLookupName == null) tableLookupName = _td.getName();
         //Column security for COSTINDEX
         boolean isCOSTINDEXAccessible = true;
         // COSTINDEX stays accessible unless info-map security is on and the table serves
         // automated or analytical alerts.
         if(AppCon.getQueueConfig().isInfoMapSecurityEnabled())
         {
            boolean isForAutoOrAnalyticalAlert = EmbeddedTableMetadataFactory.isForAutomatedOrAnalyticalAlerts(tableLookupName);
            if(isForAutoOrAnalyticalAlert) 
            {
               EIWorkspaceReader reader = new EIWorkspaceReader(getSQLUtil(), dbx);
               isCOSTINDEXAccessible = reader.isCOSTINDEXAccessible();
            }
         }
         List pickListNames = EmbeddedTableMetadataFactory.getExpectedDynamicPickListNames(tableLookupName,isCOSTINDEXAccessible);
         for(int nameIdx = 0; pickListNames != null && nameIdx < pickListNames.size(); nameIdx++)
         {  
            // The map is created only when at least one name is expected, so with none the factory
            // receives null.
            if(fieldPicklists == null)
            {
               fieldPicklists = new HashMap();
            }
            String listName = (String) pickListNames.get(nameIdx);
            Object list = getInterTaskResult(listName);
            // Every expected picklist must already have been stored by an earlier task, and one
            // missing name aborts the whole fetch.
            if(list == null) throw new IllegalStateException("Failed to find table column picklist for name ["+listName+"]");
            fieldPicklists.put(listName, list);
            removeInterTaskResult(listName);
         }
         
         // The order-by clause is appended verbatim after a space, so "order by X" gives "select *
         // from LIB.TAB order by X".
         String sql = "select * from "+_td.getLibrary().getName()+"."+_td.getName();
         if(_orderByClause != null) 
         {
            sql += (" "+_orderByClause);
         }
         
         //Execute a query to get a result set with the correct 
         //table schema.
         //
         PreparedStatement stmt = getSQLUtil().executePreparedStatement(dbx, sql, null, null, null, true);
         ResultSet rs = stmt.getResultSet();
         
         //Create a TableMetadata object, and populate it with metadata on all columns.
         //
         TableMetadata tableMeta =  EmbeddedTableMetadataFactory.getEmbeddedTableMetadata(false, getSQLUtil(), dbx, _td, _tableMetadataBaseName, rs, 
               fieldPicklists, columnRuntimeMetadata,isCOSTINDEXAccessible);
         // Stored before the rows are read, under the key the command reads back.
         insertInterTaskResult("itcParamTableMetadata", tableMeta);
         
         allRows = new ArrayList();
         getSQLUtil().readEntireResultSetIntoRows(rs, tableMeta, allRows, true);
      }
      catch(Exception e)
      {
         // Any failure, including a missing picklist, surfaces as a WarrantyException.
         throw new WarrantyException("Failed to retrieve all rows in "+getClass().getName(), e);
      }
      return allRows;
   }  
}
