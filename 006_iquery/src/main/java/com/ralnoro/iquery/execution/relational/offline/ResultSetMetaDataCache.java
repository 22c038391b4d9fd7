/*
 * Copies each column's JDBC metadata into an in-memory table through populate, then answers every
 * ResultSetMetaData getter from that table instead of from the source object. Each row is one
 * column and holds 20 slots at fixed positions, so a getter and populate must agree on a slot
 * number. Before populate or the two setters are called, getColumnCount returns 0 and the
 * per-column getters fail on the null table. Column numbers are 1-based as in JDBC, and an
 * out-of-range column raises ArrayIndexOutOfBoundsException, not SQLException.
 */
package com.ralnoro.iquery.execution.relational.offline;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * ResultSetMetaDataCache copies all the result set metadata into memory via
 * populate(ResultSetMetaData m).
 */
public class ResultSetMetaDataCache implements ResultSetMetaData {

	/**
	 * Row 0 holds JDBC column 1; each row stores boxed Integer, Boolean or String values in the
	 * layout written by populate.
	 */
	private Object[][] _metaData = null;
	private int _columnCount = 0;

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Returns false for every interface, and unwrap returns null, since the cache wraps no
		// other object.
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public int getColumnCount() throws SQLException {
		return _columnCount;
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		// Unboxes the Boolean that populate stored in slot 11; a table supplied through
		// setMetaData with null here would throw NullPointerException.
		return (Boolean) _metaData[column - 1][11];
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		return (Boolean) _metaData[column - 1][12];
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		return (Boolean) _metaData[column - 1][16];
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		return (Boolean) _metaData[column - 1][13];
	}

	@Override
	public int isNullable(int column) throws SQLException {
		// This is an int, not a boolean: the value from the source's isNullable, stored as an
		// Integer in slot 14.
		return (Integer) _metaData[column - 1][14];
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		return (Boolean) _metaData[column - 1][17];
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return (Integer) _metaData[column - 1][2];
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		return (String) _metaData[column - 1][3];
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return (String) _metaData[column - 1][4];
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		return (String) _metaData[column - 1][9];
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		return (Integer) _metaData[column - 1][7];
	}

	@Override
	public int getScale(int column) throws SQLException {
		return (Integer) _metaData[column - 1][8];
	}

	@Override
	public String getTableName(int column) throws SQLException {
		return (String) _metaData[column - 1][10];
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		return (String) _metaData[column - 1][0];
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		return (Integer) _metaData[column - 1][5];
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		return (String) _metaData[column - 1][6];
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		return (Boolean) _metaData[column - 1][15];
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		return (Boolean) _metaData[column - 1][18];
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return (Boolean) _metaData[column - 1][19];
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		return (String) _metaData[column - 1][1];
	}

	public void populate(ResultSetMetaData m) throws SQLException {

		_columnCount = m.getColumnCount();

		// One slot per per-column property of ResultSetMetaData, numbered 0 to 19 in the order
		// filled below.
		int mdCnt = 20;
		_metaData = new Object[_columnCount][mdCnt];

		// JDBC columns run from 1 to the count, so column i lands in row i - 1; for example,
		// column 3 goes to row 2.
		for (int i = 1; i <= _columnCount; i++) {
			String temp = m.getCatalogName(i);
			_metaData[i - 1][0] = temp;

			String aClassName = m.getColumnClassName(i);
			_metaData[i - 1][1] = aClassName;

			int aDisplaySize = m.getColumnDisplaySize(i);
			_metaData[i - 1][2] = aDisplaySize;

			String aLabel = m.getColumnLabel(i);
			_metaData[i - 1][3] = aLabel;

			String aName = m.getColumnName(i);
			_metaData[i - 1][4] = aName;

			int aType = m.getColumnType(i);
			_metaData[i - 1][5] = aType;

			String aTypeName = m.getColumnTypeName(i);
			_metaData[i - 1][6] = aTypeName;

			int aPrecision = m.getPrecision(i);
			_metaData[i - 1][7] = aPrecision;

			int aScale = m.getScale(i);
			_metaData[i - 1][8] = aScale;

			String aSchemaName = m.getSchemaName(i);
			_metaData[i - 1][9] = aSchemaName;

			String aTableName = m.getTableName(i);
			_metaData[i - 1][10] = aTableName;

			// Booleans and ints are autoboxed into the Object slots, and the getters unbox them
			// again by casting.
			boolean b = m.isAutoIncrement(i);
			_metaData[i - 1][11] = b;

			b = m.isCaseSensitive(i);
			_metaData[i - 1][12] = b;

			b = m.isCurrency(i);
			_metaData[i - 1][13] = b;

			int iN = m.isNullable(i);
			_metaData[i - 1][14] = iN;

			b = m.isReadOnly(i);
			_metaData[i - 1][15] = b;

			b = m.isSearchable(i);
			_metaData[i - 1][16] = b;

			b = m.isSigned(i);
			_metaData[i - 1][17] = b;

			b = m.isWritable(i);
			_metaData[i - 1][18] = b;

			b = m.isDefinitelyWritable(i);
			_metaData[i - 1][19] = b;

		}

	}

	public Object[][] getMetaData() {
		return _metaData;
	}

	/**
	 * Replaces the table without touching _columnCount, so setColumnCount must be called with the
	 * matching row count.
	 */
	public void setMetaData(Object[][] metaData) {
		_metaData = metaData;
	}

	public void setColumnCount(int columnCount) {
		_columnCount = columnCount;
	}
}
