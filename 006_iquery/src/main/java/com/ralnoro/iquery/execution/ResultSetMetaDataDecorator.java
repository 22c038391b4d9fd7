package com.ralnoro.iquery.execution;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * JDBC result set metadata that hands every call to the metadata it wraps; subclasses change
 * the calls they need to.
 */
public class ResultSetMetaDataDecorator implements ResultSetMetaData {

	/** The wrapped metadata. */
	protected ResultSetMetaData _component;

	public ResultSetMetaDataDecorator(ResultSetMetaData component) {
		_component = component;
	}

	public String getCatalogName(int p0) throws SQLException {
		return _component.getCatalogName(p0);
	}

	public String getColumnClassName(int p0) throws SQLException {
		return _component.getColumnClassName(p0);
	}

	public int getColumnCount() throws SQLException {
		return _component.getColumnCount();
	}

	public int getColumnDisplaySize(int p0) throws SQLException {
		return _component.getColumnDisplaySize(p0);
	}

	public String getColumnLabel(int p0) throws SQLException {
		return _component.getColumnLabel(p0);
	}

	public String getColumnName(int p0) throws SQLException {
		return _component.getColumnName(p0);
	}

	public int getColumnType(int p0) throws SQLException {
		return _component.getColumnType(p0);
	}

	public String getColumnTypeName(int p0) throws SQLException {
		return _component.getColumnTypeName(p0);
	}

	public int getPrecision(int p0) throws SQLException {
		return _component.getPrecision(p0);
	}

	public int getScale(int p0) throws SQLException {
		return _component.getScale(p0);
	}

	public String getSchemaName(int p0) throws SQLException {
		return _component.getSchemaName(p0);
	}

	public String getTableName(int p0) throws SQLException {
		return _component.getTableName(p0);
	}

	public boolean isAutoIncrement(int p0) throws SQLException {
		return _component.isAutoIncrement(p0);
	}

	public boolean isCaseSensitive(int p0) throws SQLException {
		return _component.isCaseSensitive(p0);
	}

	public boolean isCurrency(int p0) throws SQLException {
		return _component.isCurrency(p0);
	}

	public boolean isDefinitelyWritable(int p0) throws SQLException {
		return _component.isDefinitelyWritable(p0);
	}

	public int isNullable(int p0) throws SQLException {
		return _component.isNullable(p0);
	}

	public boolean isReadOnly(int p0) throws SQLException {
		return _component.isReadOnly(p0);
	}

	public boolean isSearchable(int p0) throws SQLException {
		return _component.isSearchable(p0);
	}

	public boolean isSigned(int p0) throws SQLException {
		return _component.isSigned(p0);
	}

	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		return _component.isWrapperFor(p0);
	}

	public boolean isWritable(int p0) throws SQLException {
		return _component.isWritable(p0);
	}

	public <T> T unwrap(Class<T> p0) throws SQLException {
		return _component.unwrap(p0);
	}

}
