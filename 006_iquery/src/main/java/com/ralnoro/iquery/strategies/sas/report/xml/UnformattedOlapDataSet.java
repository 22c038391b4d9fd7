package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

/**
 * Decorates an OLAP data set so that its formatted cells are the unformatted values: each
 * formatted cell is the text of the raw cell value (null for an empty cell). Everything else is
 * passed to the decorated data set.
 */
public class UnformattedOlapDataSet implements OLAPDataSetInterface
{
	/**
	 * The decorated data set.
	 */
	private final OLAPDataSetInterface _component;

	public UnformattedOlapDataSet(OLAPDataSetInterface component)
	{
		_component = component;
	}

	public String[] getFormattedCells(long start, long end) throws OLAPException
	{
		Object[] cells = _component.getCells(start, end);
		String[] texts = new String[cells.length];
		for (int i = 0; i < cells.length; i++)
		{
			texts[i] = cells[i] == null ? null : cells[i].toString();
		}
		return texts;
	}

	public Object[] getCells(long start, long end) throws OLAPException
	{
		return _component.getCells(start, end);
	}

	public Object getConnection() throws OLAPException
	{
		return _component.getConnection();
	}

	public String getCubeName() throws OLAPException
	{
		return _component.getCubeName();
	}

	public MetadataInterface getDatabaseMetadata() throws OLAPException
	{
		return _component.getDatabaseMetadata();
	}

	public String getQueryStatement() throws OLAPException
	{
		return _component.getQueryStatement();
	}

	public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException
	{
		return _component.getResultSetMetadata();
	}

	public void close() throws OLAPException
	{
		_component.close();
	}
}
