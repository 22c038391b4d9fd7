/*
 * Implements JDBC result set metadata by forwarding each call to the metadata object given to the
 * constructor. The column number goes through unchanged, and the result or SQLException comes back
 * unchanged. Subclasses override only the answers they alter and inherit the forwarding for the
 * rest. The wrapped object is the only state, and subclasses can read or replace it through the
 * protected field.
 */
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

	/**
	 * The component is stored as given, with no null check, so a null component makes every later
	 * call fail with NullPointerException.
	 */
	public ResultSetMetaDataDecorator(ResultSetMetaData component) {
		_component = component;
	}

	/**
	 * Column numbers follow JDBC and start at 1. They are passed on as received, so range checks
	 * and the SQLException for a bad index come from the component.
	 */
	public String getCatalogName(int column) throws SQLException {
		return _component.getCatalogName(column);
	}

	public String getColumnClassName(int column) throws SQLException {
		return _component.getColumnClassName(column);
	}

	/**
	 * The count bounds the column argument of the other methods: valid numbers run from 1 to this
	 * value.
	 */
	public int getColumnCount() throws SQLException {
		return _component.getColumnCount();
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return _component.getColumnDisplaySize(column);
	}

	public String getColumnLabel(int column) throws SQLException {
		return _component.getColumnLabel(column);
	}

	public String getColumnName(int column) throws SQLException {
		return _component.getColumnName(column);
	}

	public int getColumnType(int column) throws SQLException {
		return _component.getColumnType(column);
	}

	public String getColumnTypeName(int column) throws SQLException {
		return _component.getColumnTypeName(column);
	}

	public int getPrecision(int column) throws SQLException {
		return _component.getPrecision(column);
	}

	public int getScale(int column) throws SQLException {
		return _component.getScale(column);
	}

	public String getSchemaName(int column) throws SQLException {
		return _component.getSchemaName(column);
	}

	public String getTableName(int column) throws SQLException {
		return _component.getTableName(column);
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		return _component.isAutoIncrement(column);
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return _component.isCaseSensitive(column);
	}

	public boolean isCurrency(int column) throws SQLException {
		return _component.isCurrency(column);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return _component.isDefinitelyWritable(column);
	}

	public int isNullable(int column) throws SQLException {
		return _component.isNullable(column);
	}

	public boolean isReadOnly(int column) throws SQLException {
		return _component.isReadOnly(column);
	}

	public boolean isSearchable(int column) throws SQLException {
		return _component.isSearchable(column);
	}

	public boolean isSigned(int column) throws SQLException {
		return _component.isSigned(column);
	}

	/**
	 * Wrapper questions go to the component alone, so the answer reflects the component's type and
	 * what it wraps, not this decorator's class.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return _component.isWrapperFor(iface);
	}

	public boolean isWritable(int column) throws SQLException {
		return _component.isWritable(column);
	}

	/**
	 * unwrap returns whatever the component yields or rethrows its SQLException; this object
	 * itself is not checked against the requested interface.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return _component.unwrap(iface);
	}

}
