/*
 * Produces table metadata with up-to-date pagination for a filter. Each constructor sets only one
 * of two sources, a table descriptor or existing metadata, and doExecute chooses its branch by
 * which one is set. With a descriptor, the work goes to SASHelpTableMetadataReader. With metadata,
 * the task counts the rows that match the filter. It keeps the old page size when that size is
 * positive. It then returns a copy of the metadata with the new pagination, built by
 * withPagination.
 */
package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.SASHelpTableMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.TableReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProductBuildOptionVariableTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Pagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;

/**
 * Builds the metadata of a table with its pagination for a filter: from a descriptor, the
 * columns come from the column dictionary; from existing metadata, the columns are kept and only
 * the row count (and so the page count) is redone for the filter.
 */
public class FetchTableMetadataTask extends BaseSqlTask
{
   /**
    * Set only by the descriptor constructor, so a non-null value marks the descriptor case.
    */
   private TableDescriptor _td;
   /**
    * Set only by the metadata constructor and used only when _td is null.
    */
   private TableMetadata _tableMeta;
   private TableFilter _tableFilter;
   
   public FetchTableMetadataTask(SessionInfo si, TableDescriptor td, TableFilter tableFilter, int serverType)
   {
      super(si, serverType);
      if(td == null) throw new IllegalArgumentException("null table descriptor");
      _td = td;
      _tableFilter = tableFilter;
   }
   
   public FetchTableMetadataTask(SessionInfo si, TableMetadata tableMeta, TableFilter tableFilter, int serverType)
   {
      super(si, serverType);
      if(tableMeta == null) throw new IllegalArgumentException("null table metadata");
      _tableMeta = tableMeta;
      _tableFilter = tableFilter;
   }
   
   /**
    * The result name for the table metadata, stored as an intertask result
    */   
   public String getResultName()
   {
      return "itcParamTableMetadata";
   }
   
   @Override
   protected Object doExecute(Connection dbx) throws WarrantyException
   {
      // Each constructor sets only one of the two sources, so exactly one branch applies.
      if(_td != null)
      {
         SASHelpTableMetadataReader reader = new SASHelpTableMetadataReader(getSQLUtil(), dbx);
         return reader.readTableMetadata(_td, _tableFilter);
      }
      // No sort order is passed because this branch only counts rows.
      TableReader reader = new TableReader(getSQLUtil(), dbx, _tableMeta, _tableFilter, null);
      int rowCount = reader.getCount(_tableMeta, _tableFilter);
      Pagination oldPagination = _tableMeta.getPagination();
      // A missing pagination, or a page size of zero or less, falls back to the configured page
      // size for the descriptor. For example, rowsPerPage 25 is kept, while rowsPerPage 0 takes
      // Configuration.getPageSize.
      int rowsPerPage = (oldPagination != null && oldPagination.getRowsPerPage() > 0) 
            ? oldPagination.getRowsPerPage() : Configuration.getPageSize(_tableMeta.getTableDescriptor());
      return withPagination(_tableMeta, new DefaultPagination(rowCount, rowsPerPage));
   }
   
   /**
    * A copy of the metadata with another pagination; the where clause, label table, column
    * order/visibility and actions are copied across.
    */
   private TableMetadata withPagination(TableMetadata tm, Pagination pagination)
   {
      DefaultTableMetadata copy;
      // The subclass checks rebuild the copy as the same known subclass so its extra fields (data
      // source, mart table, variable prefix) survive. A subclass not listed here is copied as a
      // plain DefaultTableMetadata.
      if(tm instanceof ProductBuildOptionVariableTableMetadata)
      {
         ProductBuildOptionVariableTableMetadata pbo = (ProductBuildOptionVariableTableMetadata) tm;
         copy = new ProductBuildOptionVariableTableMetadata(tm.getTableDescriptor(), tm.getColumnMetadata(), pagination, 
               tm.getWhereClause(), pbo.getDataSource(), pbo.getDataMartTableId(), pbo.getVarPrefix());
      }
      else if(tm instanceof LookupTableMetadata)
      {
         copy = new LookupTableMetadata(tm.getTableDescriptor(), tm.getColumnMetadata(), pagination, tm.getWhereClause());
      }
      else
      {
         copy = new DefaultTableMetadata(tm.getTableDescriptor(), tm.getColumnMetadata(), pagination);
         // This constructor takes no where clause, so the where clause is set afterwards.
         copy.setWhereClause(tm.getWhereClause());
      }
      // The cast of copy relies on a LookupTableMetadata source having been rebuilt as
      // LookupTableMetadata above.
      if(tm instanceof LookupTableMetadata)
      {
         ((LookupTableMetadata) copy).setLabelTable(((LookupTableMetadata) tm).getLabelTable());
      }
      // Only DefaultTableMetadata carries a column order and visibility, so other metadata types
      // leave the copy's default in place.
      if(tm instanceof DefaultTableMetadata)
      {
         copy.setColumnOrderAndVisibility(((DefaultTableMetadata) tm).getColumnOrderAndVisibility());
      }
      // Table actions are carried over whatever the metadata type.
      copy.setTableActions(tm.getTableActions());
      return copy;
   }
}
