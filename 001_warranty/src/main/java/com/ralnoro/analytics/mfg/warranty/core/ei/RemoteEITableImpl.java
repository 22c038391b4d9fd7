/*
 * Post-processes each page the parent table class fetches. Every key column value that is not
 * already an ID is replaced in place by an ID built from its string form, so callers find ID
 * objects in all key columns. The same page object is returned.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.table.RemoteTableImpl;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultRow;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Page;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RemoteEITableInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Row;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.util.List;

/**
 * Remote object for EI tables
 */
public class RemoteEITableImpl extends RemoteTableImpl implements RemoteEITableInterface
{
	private static final long serialVersionUID = 16448L;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Page doPostPageProcessing(SessionInfo sessionInfo, Page page, TableMetadata tableMeta) throws WarrantyException
	{
		process(page, tableMeta);
		return page;
	}

	// converts key column values that are not yet IDs into IDs
	private void process(Page page, TableMetadata tableMeta)
	{
		List rows = page.getRows();
		int nRows = rows.size();
		for (int rowIdx=0; rowIdx < nRows; rowIdx++)
		{
			Row row = (Row) rows.get(rowIdx);
			// Key columns come from the table metadata rather than from the row, so every row is
			// checked against the same set of key columns.
			List cols = tableMeta.getColumnMetadata();
			int nCols = cols.size();
			for (int colIdx=0; colIdx < nCols; colIdx++)
			{
				TableColumnMetadata colMeta = (TableColumnMetadata) cols.get(colIdx);
				if (colMeta.isKeyColumn())
				{
					// The value is read by the column's own index, which need not equal its
					// position in the metadata list.
					int keyColIdx = colMeta.getColumnIndex();
					Object value = row.getColumnValue(keyColIdx);
					ID valueAsId = null;
					// A value that is already an ID leaves valueAsId null, so nothing is written
					// back; a value such as a number is turned into a string by MiscUtil and then
					// wrapped in a new ID.
					if ( ! (value instanceof ID))
					{
						String valueStr = MiscUtil.convertObjToStr(value);
						valueAsId = new ID(valueStr);
					}
					if (valueAsId != null)
					{
						// The write goes through DefaultRow, so a row of any other class fails
						// this cast.
						DefaultRow rowImpl = (DefaultRow) row;
						rowImpl.setColumnValue(keyColIdx, valueAsId);
					}
				}
			}
		}
	}
}
