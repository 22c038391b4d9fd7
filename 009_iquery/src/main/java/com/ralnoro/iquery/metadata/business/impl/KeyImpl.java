/*
 * Holds a key as a data source table plus its list of qualified columns, both supplied through the
 * package-private constructor and returned by the getters as stored.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Key;

import java.util.List;

public class KeyImpl implements Key
{
	private DataSourceTable dataSourceTable;
	private List qualifiedColumns;

	KeyImpl()
	{
		super();
	}

	KeyImpl(DataSourceTable dataSourceTable, List qualifiedColumns)
	{
		this();
		this.dataSourceTable = dataSourceTable;
		this.qualifiedColumns = qualifiedColumns;
	}

	public DataSourceTable getTable()
	{
		return dataSourceTable;
	}

	public List getQualifiedColumns()
	{
		return qualifiedColumns;
	}
}
