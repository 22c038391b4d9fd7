package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.TableReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ColumnSortOrder;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Page;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RowKey;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;

/**
 * Reads one page of a table through TableReader, using the given metadata, filter and sort order.
 * The page is chosen either by a 1-based page number or by a row key. Both constructors store
 * their selector in a single field, and doExecute tells the two apart by type to call the matching
 * readPage overload. A page number is range-checked when the task is created, not when it runs.
 */
public class FetchTablePageTask extends BaseSqlTask
{
   private TableMetadata _tableMeta;
   private TableFilter _tableFilter;
   private ColumnSortOrder _columnSortOrder;
   /**
    * This holds either an Integer page number or a RowKey, never both. Its runtime type decides
    * which readPage overload doExecute calls.
    */
   private Object _pageFilter;
   
   public FetchTablePageTask(SessionInfo si, TableMetadata tableMeta, TableFilter tableFilter, 
         ColumnSortOrder sortOrder, Integer pageToReturn, int serverType) 
   {
      super(si, serverType);
      if(tableMeta == null) throw new IllegalArgumentException("null table metadata");
      // The range is inclusive from 1 to the page count. With five pages, 0 and 6 are rejected and
      // 5 is accepted. A null pageToReturn throws NullPointerException here.
      if(pageToReturn.intValue() < 1 || pageToReturn.intValue() > tableMeta.getPagination().getPageCount())
      {
         throw new IndexOutOfBoundsException("Page number out of bounds: " + pageToReturn);
      }
      _tableMeta = tableMeta;
      _tableFilter = tableFilter;
      _columnSortOrder = sortOrder;
      _pageFilter = pageToReturn;
   }
   
   public FetchTablePageTask(SessionInfo si, TableMetadata tableMeta, TableFilter tableFilter, 
         ColumnSortOrder sortOrder, RowKey rowKey, int serverType) 
   {
      super(si, serverType);
      if(tableMeta == null) throw new IllegalArgumentException("null table metadata");
      // Only metadata and the row key are checked; the filter and sort order go to TableReader as
      // given.
      if(rowKey == null) throw new IllegalArgumentException("null row key");
      _tableMeta = tableMeta;
      _tableFilter = tableFilter;
      _columnSortOrder = sortOrder;
      _pageFilter = rowKey;
   }
   
   /**
    * Returns true, so this task asks for a scrollable result set for its query.
    */
   public boolean requiresScrollableResultSet() { return true; }
   
   @Override
   protected Object doExecute(Connection dbx) throws WarrantyException
   {
      TableReader reader = new TableReader(getSQLUtil(), dbx, _tableMeta, _tableFilter, _columnSortOrder);
      Page page;
      // The Integer branch must be tested first. Any other value is treated as a RowKey, which the
      // constructors guarantee.
      if(_pageFilter instanceof Integer)
      {
         page = reader.readPage((Integer)_pageFilter);
      }
      else
      {
         page = reader.readPage((RowKey)_pageFilter);
      }
      return page;
   }
}
