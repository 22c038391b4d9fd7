/*
 * Exports rows into a newly created table in the WORK library and produces the SELECT text that
 * reads an export back. The constructor gives the descriptor a generated unique name starting with
 * "EXP". exportTable then builds the query text, runs the table's CREATE statement and inserts any
 * supplied rows with one reused prepared statement. createQuerySQL is static and also serves
 * non-ad-hoc options, taking filter and sort only from paged options.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table;

import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ColumnSortOrder;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ExportAdhocTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ExportAdhocTableOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ExportPagedTableOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ExportTableOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Row;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TableExporter extends DomainObjectHandler
{
    /**
     * Prefix passed to IDHelper when generating export table names.
     */
    public static final String TABLE_NAME_PREFIX = "EXP";
    
    /**
     * Result of exportTable: the descriptor already renamed into WORK, plus the SELECT text from
     * createQuerySQL.
     */
    public static class ExportedTableInfo
    {
        public TableDescriptor td;
        public String sql;
        
        ExportedTableInfo(TableDescriptor td,String sql)
        {
            this.td = td;
            this.sql = sql;
        }
    }
    
    /**
     * Options whose table descriptor was renamed in the constructor; exportTable relies on that
     * rename having happened.
     */
    private ExportAdhocTableOptions _toExport;

    public TableExporter(SQLUtil sqlUtil, Connection cxn,
            ExportAdhocTableOptions toExport) throws WarrantyException
    {
        super(sqlUtil, cxn);
        if (toExport == null)
        {
            throw new IllegalArgumentException("null toExport");
        }
        TableDescriptor td = toExport.getTableMeta().getTableDescriptor();
        // Only an ExportAdhocTableDescriptor can be renamed; any other descriptor type is
        // rejected.
        if (!(td instanceof ExportAdhocTableDescriptor))
        {
            throw new IllegalArgumentException(
                    "attempting to create a table that already exists: " + td);
        }
        // All four names are set to the WORK library and the generated name, so the descriptor
        // inside the caller's options is changed in place.
        String tmpTableName = IDHelper.generateUniqueInternalIdentifier(TABLE_NAME_PREFIX);
        ((ExportAdhocTableDescriptor)td).overrideAllNames("WORK", "WORK", tmpTableName, tmpTableName);
        _toExport = toExport;
    }
    
    public ExportedTableInfo exportTable() throws WarrantyException
    {
        // The query text is built first, from metadata only, so the error message below can
        // include it.
        String sql = createQuerySQL(getSQLUtil(), _toExport);
        ExportedTableInfo eti = new ExportedTableInfo(_toExport.getTableMeta().getTableDescriptor(), sql);
        Statement stmt = null;
        PreparedStatement pstmt = null;
        try {
            String createTableSql = getSQLUtil().constructTableCreateSQL(_toExport);
            // The CREATE text comes from constructTableCreateSQL over the whole options object.
            stmt = getSQLUtil().executeStatement(super.getSqlConnection(), createTableSql, null, null, null);
            List<Row> rows = _toExport.getRows();
            if (rows != null && !rows.isEmpty())
            {
                // The create statement is closed and nulled before inserting so the finally block
                // does not close it again. With no rows, it stays open until finally.
                getSQLUtil().closeStatement(stmt);
                stmt = null;
                int nRows = rows.size();
                for (int r=0; r<nRows; r++)
                {
                    Row row = rows.get(r);
                    Object [] columnValues = row.getColumnValues().toArray();
                    // The first row prepares the insert with one placeholder per value in that
                    // row, so every later row must carry the same number of values.
                    if (pstmt==null)
                    {
                        String insertSql = getSQLUtil().prepateTableInsertSQL(eti.td,columnValues.length);
                        pstmt = getSQLUtil().executePreparedStatement(getSqlConnection(), insertSql, columnValues, null, null, false);
                    }
                    else
                    {
                        // reuse the prepared statement for the initial value insert
                        getSQLUtil().executePreparedStatement(pstmt, columnValues, null);
                    }
                }
            }
        } catch(SQLException e)
        {
            throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem creating table: "+sql, e);
        }
        finally
        {
            getSQLUtil().closeStatement(stmt);
            // Both statements are closed here whatever happened; either may still be null.
            getSQLUtil().closeStatement(pstmt);
        }        
        return eti;
    }
    
    /**
     * Paged options supply their filter and sort order; any other options type uses an empty
     * TableFilter and ColumnSortOrder. If constructSelectSQL collected arguments, they are merged
     * into the SQL text by constructSqlString, so the caller gets one string. With no arguments,
     * the SQL is returned as built.
     */
    public static String createQuerySQL(SQLUtil sqlUtil, ExportTableOptions toExport) throws WarrantyException
    {
        TableMetadata tableMeta = toExport.getTableMeta();
        TableFilter tableFilter;
        ColumnSortOrder columnSortOrder;
        if (toExport instanceof ExportPagedTableOptions)
        {
            tableFilter = ((ExportPagedTableOptions)toExport).getTableFilter();
            columnSortOrder = ((ExportPagedTableOptions)toExport).getSortOrder();
        }
        else
        {
            tableFilter = new TableFilter();
            columnSortOrder = new ColumnSortOrder();
        }
        // Starts empty and is filled by constructSelectSQL; its emptiness decides whether the
        // merge step runs.
        List sqlArgs = new ArrayList();
        String sql = sqlUtil.constructSelectSQL(tableMeta, tableFilter, columnSortOrder, sqlArgs);
        if (!sqlArgs.isEmpty())
        {
            sql = sqlUtil.constructSqlString(sql,sqlArgs.toArray(),null,null);            
        }
        return sql;
    }
}
