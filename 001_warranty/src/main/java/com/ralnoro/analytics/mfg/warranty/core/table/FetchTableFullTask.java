/*
 * A SQL task that reads a table's rows on the connection it is given. The constructor requires
 * table metadata but accepts a null filter or sort order. At run time, doExecute passes all three
 * unchanged to a new TableReader and returns whatever readAllRows produces.
 */
package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.TableReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ColumnSortOrder;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;

/**
 * Reads every row of a table, filtered and sorted, as one list of rows.
 */
public class FetchTableFullTask extends BaseSqlTask
{
   private TableMetadata _tableMeta;
   private TableFilter _tableFilter;
   private ColumnSortOrder _columnSortOrder;
   
   public FetchTableFullTask(SessionInfo si, TableMetadata tableMeta, TableFilter tableFilter, 
         ColumnSortOrder sortOrder, int serverType) 
   {
      // The server type goes to the base task, which picks the server this task runs against.
      super(si, serverType);
      if(tableMeta == null) throw new IllegalArgumentException("null table metadata");
      _tableMeta = tableMeta;
      _tableFilter = tableFilter;
      _columnSortOrder = sortOrder;
   }
   
   /**
    * The result name for the full table data, stored as an intertask result
    */   
   public String getResultName()
   {
      // A fixed key, so every instance stores its rows under the same inter-task result name.
      return "itcParamTableFullData";
   }
   
   @Override
   protected Object doExecute(Connection dbx) throws WarrantyException
   {
      // A new reader is built on each run because it is bound to this run's connection.
      TableReader reader = new TableReader(getSQLUtil(), dbx, _tableMeta, _tableFilter, _columnSortOrder);
      return reader.readAllRows();
   }
}
