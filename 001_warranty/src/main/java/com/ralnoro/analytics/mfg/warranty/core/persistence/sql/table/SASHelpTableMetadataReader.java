/*
 * Builds the metadata a table view needs: a row count, the page size configured for the table, and
 * one column description per row of the "sashelp.fetch.ColumnDictionary" query run for the table's
 * library and name. readTableMetadata gathers these and wraps them in a DefaultTableMetadata with
 * a DefaultPagination. loadTableColumnMetadata maps each dictionary row to an input type,
 * validator and search options, and marks key columns. If the dictionary reports no key column,
 * every column is treated as a key.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.DecimalInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.FreeTextInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Pagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.CollectionsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SASHelpTableMetadataReader extends DomainObjectHandler
{
    public SASHelpTableMetadataReader(SQLUtil sqlUtil, Connection cxn)
    {
        super(sqlUtil, cxn);
    }

    public DefaultTableMetadata readTableMetadata(TableDescriptor tableDescriptor, TableFilter tableFilter) throws WarrantyException
    {
        if (tableDescriptor == null)
        {
            throw new IllegalArgumentException("null table descriptor");
        }

        // Table metadata is some of Row Count, Column Count, Column metadata,
        // Pagination information

        int rowCount = getCount(tableDescriptor, tableFilter);
        // The page size is looked up per table descriptor and combined below with rowCount, which
        // the inherited getCount produced from the same descriptor and filter.
        int maxRowsPerPage = Configuration.getPageSize(tableDescriptor);
        // Column descriptions come from the dictionary query, keyed by the descriptor's library
        // name and table name.
        List columnMetaList = loadTableColumnMetadata(tableDescriptor, tableFilter);
        Pagination pagination =  new DefaultPagination(rowCount,maxRowsPerPage);
        DefaultTableMetadata tableMeta = new DefaultTableMetadata(tableDescriptor, columnMetaList, pagination);
        return tableMeta;
    }

    /**
     * Returns the columns in result-set order. Result columns 1, 2, 3 and 5 are read as name,
     * label, type string and index usage, and column 6 as the int column index, so the query must
     * return them in that order.
     */
    protected List loadTableColumnMetadata(TableDescriptor tableDescriptor, TableFilter tableFilter) throws WarrantyException
    {
        ArrayList columnMetaList = new ArrayList();
        Statement stmt = null;
        try
        {
            stmt = getSQLUtil().executeStatement(getSqlConnection(), "sashelp.fetch.ColumnDictionary",    
               new Object[] {tableDescriptor.getLibrary().getName(),tableDescriptor.getName()},null,null);
            ResultSet rs = stmt.getResultSet();

            // Counts the columns flagged through index usage, so the fallback after the loop can
            // tell whether any key was found.
            int nKeyColumns = 0;
            while (rs.next()) 
            {
                // Column_Name	Column_Label	Column_Type	Column_Is_Order_Column Column_Index_Usage

                String columnName = getSQLUtil().getStringColumnValue(rs,1);
                String columnLabel = getSQLUtil().getStringColumnValue(rs,2);
                String columnTypeStr = getSQLUtil().getStringColumnValue(rs,3);
                String columnValueFormat = getSQLUtil().getStringColumnValue(rs, 4);
                String columnIndexUsageStr = getSQLUtil().getStringColumnValue(rs, 5);
                int columnIdx = rs.getInt(6);
                
                InputFieldType columnType;
                InputFieldValidator validator;
                
                // Only a type of "num", in any letter case, yields a decimal column. A null, empty
                // or any other type string falls back to free text; for example "NUM" gives
                // DECIMAL and "char" gives FREE_TEXT.
                if (!getSQLUtil().isNullOrEmpty(columnTypeStr) && columnTypeStr.equalsIgnoreCase("num")) 
                {
                    columnType = InputFieldType.DECIMAL;
                    // Both kinds of validator are built with the session's locale.
                    validator = new DecimalInputFieldValidator(getSessionInfo().getLocale(), true, true, (short)0, (short)2); 
                } 
                else 
                {
                    columnType = InputFieldType.FREE_TEXT;
                    validator = new FreeTextInputFieldValidator(getSessionInfo().getLocale());
                }
                
                // Search options are picked by the resolved field type, so they follow the
                // decimal-or-text choice made just above.
                List searchOptions = CollectionsUtil.arrayToList(SearchOption.getSearchOptionsByInputFieldType(columnType));
                
                // Any non-empty index usage value makes the column a key column; the value itself
                // is not inspected.
                boolean keyColumn = !getSQLUtil().isNullOrEmpty(columnIndexUsageStr);
				if(keyColumn)
				{
					nKeyColumns++;
				}
				DefaultTableColumnMetadata columnMeta = new DefaultTableColumnMetadata(
						columnName, columnLabel, columnType, validator, searchOptions, keyColumn, columnIdx);
                columnMetaList.add(columnMeta);
            }
            
			//If there are no key columns, set all columns as key columns
			if(nKeyColumns==0)
			{
				// With no key columns, every column becomes one. For example, three columns with
				// no index usage yield three columns, all with keyColumn true. The list is copied
				// to an array and cleared, then each entry is rebuilt through the constructor,
				// keeping order and all other attributes. An empty result also reaches this branch
				// and returns an empty list.
				Object[] columnMetaArray = columnMetaList.toArray();
				columnMetaList.clear();
				
				int nCols = columnMetaArray.length;
				for(int i=0;i<nCols;i++)
				{
					DefaultTableColumnMetadata colMeta = (DefaultTableColumnMetadata) columnMetaArray[i];
					colMeta = new DefaultTableColumnMetadata(colMeta.getName(), colMeta.getLabel(),
							colMeta.getType(), colMeta.getValidator(), colMeta.getSearchOptions(), true, colMeta.getColumnIndex());
					columnMetaList.add(colMeta);
				}
			}
		} 
        catch (SQLException e)
        {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching column metadata: " + tableDescriptor, e);
        }
        finally
        {
            // Closing the statement in every case also closes its ResultSet under JDBC rules.
            getSQLUtil().closeStatement(stmt);
        }

        return columnMetaList;
    }

}
