package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ColumnSortOrder;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPage;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Page;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Pagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Row;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RowKey;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a table, filtered and sorted, one page at a time. A page is chosen by its
 * number (from 1) or as the page holding the row with a given key. The row count comes from
 * DomainObjectHandler.getCount(TableMetadata, TableFilter).
 */
public class TableReader extends DomainObjectHandler
{
	private final TableMetadata _tableMeta;
	private final TableFilter _tableFilter;
	private final ColumnSortOrder _sortOrder;

	/**
	 * @param tableMeta metadata of the table to read; must not be null
	 * @param tableFilter filter on the rows, may be null
	 * @param sortOrder sort order of the rows, may be null
	 */
	public TableReader(SQLUtil sqlUtil, Connection dbx, TableMetadata tableMeta, TableFilter tableFilter,
			ColumnSortOrder sortOrder)
	{
		super(sqlUtil, dbx);
		if (tableMeta == null) throw new IllegalArgumentException("null table metadata");
		_tableMeta = tableMeta;
		_tableFilter = tableFilter;
		_sortOrder = sortOrder;
	}

	/**
	 * Reads the page with the given number (from 1). A page past the last row is empty.
	 */
	public Page readPage(Integer pageNumber) throws WarrantyException
	{
		if (pageNumber == null || pageNumber.intValue() < 1)
			throw new IndexOutOfBoundsException("Page number out of bounds: " + pageNumber);
		int rowsPerPage = getRowsPerPage();
		int first = (pageNumber.intValue() - 1) * rowsPerPage;
		List rows = readRows((int) Math.min((long) first + rowsPerPage, Integer.MAX_VALUE));
		int last = Math.min(rows.size(), first + rowsPerPage);
		List pageRows = first < last ? new ArrayList(rows.subList(first, last)) : new ArrayList(0);
		return new DefaultPage(pageNumber.intValue(), pageRows);
	}

	/**
	 * Reads the page that holds the row with the given key, or the first page when no row has it.
	 */
	public Page readPage(RowKey rowKey) throws WarrantyException
	{
		if (rowKey == null) throw new IllegalArgumentException("null row key");
		List rows = readRows(-1);
		int rowsPerPage = getRowsPerPage();
		int rowIdx = 0;
		for (int i = 0; i < rows.size(); i++)
		{
			if (hasKey((Row) rows.get(i), rowKey))
			{
				rowIdx = i;
				break;
			}
		}
		int pageNumber = rowIdx / rowsPerPage + 1;
		int first = (pageNumber - 1) * rowsPerPage;
		int last = Math.min(rows.size(), first + rowsPerPage);
		return new DefaultPage(pageNumber, new ArrayList(rows.subList(first, last)));
	}

	/**
	 * Reads every filtered, sorted row.
	 */
	public List readAllRows() throws WarrantyException
	{
		return readRows(-1);
	}

	private int getRowsPerPage()
	{
		Pagination pagination = _tableMeta.getPagination();
		int rowsPerPage = (pagination == null) ? 0 : pagination.getRowsPerPage();
		// Without pagination the whole table is one page.
		return rowsPerPage > 0 ? rowsPerPage : Integer.MAX_VALUE;
	}

	/**
	 * True when the row's key column values, in column order, equal the key's values.
	 */
	private boolean hasKey(Row row, RowKey rowKey)
	{
		int keyIdx = 0;
		for (int columnIdx = 1; columnIdx <= _tableMeta.getColumnCount(); columnIdx++)
		{
			if (_tableMeta.isKeyColumn(columnIdx))
			{
				if (keyIdx >= rowKey.size()) return false;
				Object a = row.getColumnValue(columnIdx);
				Object b = rowKey.getColumnValue(keyIdx++);
				if (a == null ? b != null : !a.equals(b)) return false;
			}
		}
		return keyIdx == rowKey.size() && keyIdx > 0;
	}

	/**
	 * Reads the filtered, sorted rows; at most maxRows of them unless maxRows is negative.
	 */
	private List readRows(int maxRows) throws WarrantyException
	{
		long start = System.currentTimeMillis();
		long startRS = -1;
		ArrayList sqlArgs = new ArrayList();
		String sql = getSQLUtil().constructSelectSQL(_tableMeta, _tableFilter, _sortOrder, sqlArgs);
		PreparedStatement stmt = null;
		List rows = new ArrayList();
		try
		{
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), sql, sqlArgs.toArray(), null, null, false);
			startRS = System.currentTimeMillis();
			ResultSet rs = stmt.getResultSet();
			getSQLUtil().readEntireResultSetIntoRows(rs, _tableMeta, rows, true);
		}
		catch (SQLException e)
		{
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem reading table rows: " + sql, e);
		}
		finally
		{
			getSQLUtil().closeStatement(stmt);
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, System.currentTimeMillis());
		}
		if (maxRows >= 0 && rows.size() > maxRows)
		{
			return rows.subList(0, maxRows);
		}
		return rows;
	}
}
