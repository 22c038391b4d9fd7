/* Stand-in for the vendor's JDBC driver to the compute server (rio): MVAResultSetMetaData, the column metadata of a result set plus the names of its formats. Reads the H2 database of the compute stand-in, see README, "Stand-ins". */
package com.ralnoro.rio;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class MVAResultSetMetaData implements ResultSetMetaData {
	private final ResultSetMetaData _meta;

	public MVAResultSetMetaData(ResultSetMetaData meta) {
		_meta = meta;
	}

	/**
	 * The server's format of a column, from its type: numeric columns of a date, time or timestamp type get
	 * DATE9, TIME8 or DATETIME20; other columns have none (an empty name).
	 */
	public String getColumnFormatName(int column) throws RIOException {
		try {
			switch (_meta.getColumnType(column)) {
				case Types.DATE: return "DATE9";
				case Types.TIME: case Types.TIME_WITH_TIMEZONE: return "TIME8";
				case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "DATETIME20";
				default: return "";
			}
		} catch (SQLException e) {
			throw new RIOException(e.getMessage(), e);
		}
	}

	public String getCatalogName(int p0) throws SQLException { return _meta.getCatalogName(p0); }
	public String getColumnClassName(int p0) throws SQLException { return _meta.getColumnClassName(p0); }
	public int getColumnCount() throws SQLException { return _meta.getColumnCount(); }
	public int getColumnDisplaySize(int p0) throws SQLException { return _meta.getColumnDisplaySize(p0); }
	public String getColumnLabel(int p0) throws SQLException { return _meta.getColumnLabel(p0); }
	public String getColumnName(int p0) throws SQLException { return _meta.getColumnName(p0); }
	public int getColumnType(int p0) throws SQLException { return _meta.getColumnType(p0); }
	public String getColumnTypeName(int p0) throws SQLException { return _meta.getColumnTypeName(p0); }
	public int getPrecision(int p0) throws SQLException { return _meta.getPrecision(p0); }
	public int getScale(int p0) throws SQLException { return _meta.getScale(p0); }
	public String getSchemaName(int p0) throws SQLException { return _meta.getSchemaName(p0); }
	public String getTableName(int p0) throws SQLException { return _meta.getTableName(p0); }
	public boolean isAutoIncrement(int p0) throws SQLException { return _meta.isAutoIncrement(p0); }
	public boolean isCaseSensitive(int p0) throws SQLException { return _meta.isCaseSensitive(p0); }
	public boolean isCurrency(int p0) throws SQLException { return _meta.isCurrency(p0); }
	public boolean isDefinitelyWritable(int p0) throws SQLException { return _meta.isDefinitelyWritable(p0); }
	public int isNullable(int p0) throws SQLException { return _meta.isNullable(p0); }
	public boolean isReadOnly(int p0) throws SQLException { return _meta.isReadOnly(p0); }
	public boolean isSearchable(int p0) throws SQLException { return _meta.isSearchable(p0); }
	public boolean isSigned(int p0) throws SQLException { return _meta.isSigned(p0); }
	public boolean isWrapperFor(Class<?> p0) throws SQLException { return _meta.isWrapperFor(p0); }
	public boolean isWritable(int p0) throws SQLException { return _meta.isWritable(p0); }
	public <T> T unwrap(Class<T> p0) throws SQLException { return _meta.unwrap(p0); }
}
