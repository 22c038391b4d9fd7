/*
 * Adds bar-in-cell display settings to the INDEX and COSTINDEX columns of table metadata for
 * automated or analytical EI data. The task must run after one that has stored
 * "itcParamTableMetadata" and "isCostIndexAccessible" as intertask results, as
 * FetchEmbeddedTableMetadataTask does for these tables. It reads both values and removes them,
 * asks EIWorkspaceReader for the column bounds, and attaches the bounds to the matching columns.
 * It then returns the same metadata object under its own result name.
 */
package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RGBColorModel;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableBarCellMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableBarCellMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;
import java.util.List;

public class AddBarsInCellsToTableMetadataForAutomatedAndAnalytical extends BaseSqlTask
{
   private ID _runGroupIdOrReportId;
   private EIType _eiType;
   
   public AddBarsInCellsToTableMetadataForAutomatedAndAnalytical(SessionInfo si, EIType eiType, ID runGroupIdOrReportId)
   {
      super(si);
      _runGroupIdOrReportId = runGroupIdOrReportId;
      // Only AUTOMATED and ANALYTICAL are accepted, so the reader query below always gets one of
      // those two types; any other value, null included, fails here.
      if(!EIType.AUTOMATED.equals(eiType) && !EIType.ANALYTICAL.equals(eiType)) throw new IllegalArgumentException("Invalid EIType :"+eiType);
      _eiType = eiType;
   }
   
   @Override
   public String getResultName() 
   {
      return "itcParamTableMetadataWithBarsInCells";      
   }

   @Override
   protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException 
   {
      // Each input is removed as soon as it is read, so later tasks in the job cannot pick up
      // these values.
      TableMetadata tableMetadata = (TableMetadata) getInterTaskResult("itcParamTableMetadata");
      removeInterTaskResult("itcParamTableMetadata");      
      // This may be null if the earlier task never stored the flag; the checks below use
      // Boolean.TRUE.equals, so null behaves like false.
      Boolean isCostIndexAccessible = (Boolean) getInterTaskResult("isCostIndexAccessible");
      removeInterTaskResult("isCostIndexAccessible");
      EIWorkspaceReader reader = new EIWorkspaceReader(getSQLUtil(), dbx);
      // The list is read by position: entries 0 and 1 bound the INDEX bars and entries 2 and 3
      // bound the COSTINDEX bars. With a null list, the metadata is returned without changes.
      List<Double> result = reader.getMinAndMaxOfIndexAndCostIndexForAutomatedAndAnalytical(_eiType,_runGroupIdOrReportId, isCostIndexAccessible);
      if(result != null)
      {         
         if(result.size() >= 2)
         {
            RGBColorModel colorModel = new RGBColorModel(0,255, 255,false);
            // The bounds are passed as strings, so a value of 0.5 becomes "0.5".
            TableBarCellMetadata barCellMetadataForIndexColumn = new DefaultTableBarCellMetadata(colorModel,result.get(0).toString(), result.get(1).toString());
            // If the metadata has no INDEX column, the bar settings built above are discarded.
            TableColumnMetadata indexColumn = getColumnMetadata(tableMetadata, "INDEX");
            if(indexColumn != null)
            {
               indexColumn.setTableBarCellMetadata(barCellMetadataForIndexColumn);
            }
         }
         // Cost-index bars need the flag to be exactly TRUE and at least four entries. With only
         // two entries, only INDEX gets bars.
         if(Boolean.TRUE.equals(isCostIndexAccessible) && result.size() >= 4)
         {
            RGBColorModel colorModel = new RGBColorModel(0,255, 255,false);
            TableBarCellMetadata barCellMetadataForCostIndexColumn = new DefaultTableBarCellMetadata(colorModel,result.get(2).toString(), result.get(3).toString());
            TableColumnMetadata costIndexColumn = getColumnMetadata(tableMetadata, "COSTINDEX");
            if(costIndexColumn != null)
            {
               costIndexColumn.setTableBarCellMetadata(barCellMetadataForCostIndexColumn);
            }
         }         
      }     
      return tableMetadata;
   }
   
   /**
    * Scans the columns in order and returns the first one whose name equals columnName exactly,
    * with case counting. Returns null when the metadata, the name or the column list is null, or
    * when nothing matches. Null entries in the list are skipped.
    */
   private TableColumnMetadata getColumnMetadata(TableMetadata tableMetadata, String columnName)
   {
      TableColumnMetadata result = null;
      if(tableMetadata != null && columnName != null)
      {
         List<TableColumnMetadata> columnsMetadata = tableMetadata.getColumnMetadata();
         if(columnsMetadata != null)
         {
            for(int index = 0; index < columnsMetadata.size(); index++)
            {
               TableColumnMetadata cm = columnsMetadata.get(index);
               if(cm != null)
               {
                  if(cm.getName().equals(columnName))
                  {
                     result = cm;
                     break;
                  }
               }
            }
         }
      }
      return result;      
   }

}
