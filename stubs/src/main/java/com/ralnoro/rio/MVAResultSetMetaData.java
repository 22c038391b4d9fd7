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

	public String getCatalogName(int column) throws SQLException { return _meta.getCatalogName(column); }
	public String getColumnClassName(int column) throws SQLException { return _meta.getColumnClassName(column); }
	public int getColumnCount() throws SQLException { return _meta.getColumnCount(); }
	public int getColumnDisplaySize(int column) throws SQLException { return _meta.getColumnDisplaySize(column); }
	public String getColumnLabel(int column) throws SQLException { return _meta.getColumnLabel(column); }
	public String getColumnName(int column) throws SQLException { return _meta.getColumnName(column); }
	public int getColumnType(int column) throws SQLException { return _meta.getColumnType(column); }
	public String getColumnTypeName(int column) throws SQLException { return _meta.getColumnTypeName(column); }
	public int getPrecision(int column) throws SQLException { return _meta.getPrecision(column); }
	public int getScale(int column) throws SQLException { return _meta.getScale(column); }
	public String getSchemaName(int column) throws SQLException { return _meta.getSchemaName(column); }
	public String getTableName(int column) throws SQLException { return _meta.getTableName(column); }
	public boolean isAutoIncrement(int column) throws SQLException { return _meta.isAutoIncrement(column); }
	public boolean isCaseSensitive(int column) throws SQLException { return _meta.isCaseSensitive(column); }
	public boolean isCurrency(int column) throws SQLException { return _meta.isCurrency(column); }
	public boolean isDefinitelyWritable(int column) throws SQLException { return _meta.isDefinitelyWritable(column); }
	public int isNullable(int column) throws SQLException { return _meta.isNullable(column); }
	public boolean isReadOnly(int column) throws SQLException { return _meta.isReadOnly(column); }
	public boolean isSearchable(int column) throws SQLException { return _meta.isSearchable(column); }
	public boolean isSigned(int column) throws SQLException { return _meta.isSigned(column); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return _meta.isWrapperFor(iface); }
	public boolean isWritable(int column) throws SQLException { return _meta.isWritable(column); }
	public <T> T unwrap(Class<T> iface) throws SQLException { return _meta.unwrap(iface); }
}
