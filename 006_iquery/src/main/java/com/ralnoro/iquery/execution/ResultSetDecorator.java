/*
 * Wraps a JDBC ResultSet and forwards every method of the interface to it unchanged, returning its
 * result and letting its SQLException pass through as thrown. The only state held here is the
 * wrapped set, so cursor position, pending row changes, warnings, fetch settings and the closed
 * flag all live in the wrapped set. Reads through the decorator and direct reads of the wrapped
 * set therefore see the same row. A subclass changes behaviour by overriding single methods. Each
 * overload and each label or index form forwards on its own, so overriding one leaves the others
 * untouched.
 */
package com.ralnoro.iquery.execution;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A JDBC result set that hands every call to the result set it wraps; subclasses change the
 * calls they need to.
 */
public class ResultSetDecorator implements ResultSet {

	/** The wrapped result set. */
	protected ResultSet _component;

	/**
	 * The wrapped set is stored without a null check, so a null here only fails later, with a
	 * NullPointerException on the first forwarded call. The field is protected and not final, so a
	 * subclass may read it or replace it.
	 */
	public ResultSetDecorator(ResultSet component) {
		_component = component;
	}

	/**
	 * Cursor moves are decided by the wrapped set, following JDBC rules: absolute(1) goes to the
	 * first row, absolute(-1) to the last, and absolute(0) to before the first row. The boolean
	 * returned says whether the cursor ended on a row.
	 */
	public boolean absolute(int row) throws SQLException {
		return _component.absolute(row);
	}

	/**
	 * Leaves the cursor past the last row in the wrapped set. The method returns nothing, so
	 * whether any rows exist must be checked with isAfterLast or previous.
	 */
	public void afterLast() throws SQLException {
		_component.afterLast();
	}

	public void beforeFirst() throws SQLException {
		_component.beforeFirst();
	}

	/**
	 * Drops the changes made by update calls on the current row of the wrapped set. Under JDBC
	 * this works only before updateRow has been called for that row.
	 */
	public void cancelRowUpdates() throws SQLException {
		_component.cancelRowUpdates();
	}

	/**
	 * Clears the warning chain held by the wrapped set. After this, getWarnings returns null until
	 * a new warning is reported.
	 */
	public void clearWarnings() throws SQLException {
		_component.clearWarnings();
	}

	/**
	 * Closes the wrapped set. Its statement and any streams or large objects read from it are
	 * governed by the wrapped set's own closing rules, since the decorator keeps no resources of
	 * its own.
	 */
	public void close() throws SQLException {
		_component.close();
	}

	/**
	 * Deletes the current row through the wrapped set. Whether rowDeleted then reports true, or
	 * the row disappears, depends on the wrapped set.
	 */
	public void deleteRow() throws SQLException {
		_component.deleteRow();
	}

	/**
	 * Maps a label to the wrapped set's 1-based column index. The label getters below do not pass
	 * through this method; they hand the label straight to the wrapped set. So a subclass that
	 * overrides, for example, only getString(int) leaves getString(String) returning the unchanged
	 * value.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		return _component.findColumn(columnLabel);
	}

	public boolean first() throws SQLException {
		return _component.first();
	}

	/**
	 * Each getter comes in a label form and an index form, and the two forward independently.
	 * Index forms use JDBC's 1-based numbering: the first column is 1, not 0.
	 */
	public Array getArray(String columnLabel) throws SQLException {
		return _component.getArray(columnLabel);
	}

	public Array getArray(int columnIndex) throws SQLException {
		return _component.getArray(columnIndex);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return _component.getAsciiStream(columnLabel);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return _component.getAsciiStream(columnIndex);
	}

	/**
	 * The scale overloads are deprecated in JDBC, so the warning is suppressed. They are still
	 * forwarded so callers that use them keep working. A scale of 2 is passed through unchanged,
	 * and any rounding is done by the wrapped set.
	 */
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return _component.getBigDecimal(columnLabel, scale);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return _component.getBigDecimal(columnLabel);
	}

	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return _component.getBigDecimal(columnIndex, scale);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return _component.getBigDecimal(columnIndex);
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return _component.getBinaryStream(columnLabel);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return _component.getBinaryStream(columnIndex);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return _component.getBlob(columnLabel);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return _component.getBlob(columnIndex);
	}

	/**
	 * For primitive getters, JDBC returns false or 0 when the column holds SQL NULL. Only a
	 * following wasNull call tells a NULL apart from a real false or 0.
	 */
	public boolean getBoolean(String columnLabel) throws SQLException {
		return _component.getBoolean(columnLabel);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return _component.getBoolean(columnIndex);
	}

	public byte getByte(String columnLabel) throws SQLException {
		return _component.getByte(columnLabel);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return _component.getByte(columnIndex);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return _component.getBytes(columnLabel);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return _component.getBytes(columnIndex);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return _component.getCharacterStream(columnLabel);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return _component.getCharacterStream(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return _component.getClob(columnLabel);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return _component.getClob(columnIndex);
	}

	/**
	 * Concurrency, type and holdability are the wrapped set's. A decorator over a read-only set
	 * therefore reports read-only, and the update methods below fail in the wrapped set.
	 */
	public int getConcurrency() throws SQLException {
		return _component.getConcurrency();
	}

	public String getCursorName() throws SQLException {
		return _component.getCursorName();
	}

	/**
	 * The Calendar is handed through as given and is used by the wrapped set to build the date
	 * when the database value carries no time zone. The decorator applies no zone of its own.
	 */
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return _component.getDate(columnLabel, cal);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return _component.getDate(columnLabel);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return _component.getDate(columnIndex, cal);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return _component.getDate(columnIndex);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return _component.getDouble(columnLabel);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return _component.getDouble(columnIndex);
	}

	/**
	 * The fetch direction and size read here are the wrapped set's current settings. So a value
	 * set through this decorator is the value read back through it, and also through the wrapped
	 * set.
	 */
	public int getFetchDirection() throws SQLException {
		return _component.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return _component.getFetchSize();
	}

	public float getFloat(String columnLabel) throws SQLException {
		return _component.getFloat(columnLabel);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return _component.getFloat(columnIndex);
	}

	public int getHoldability() throws SQLException {
		return _component.getHoldability();
	}

	public int getInt(String columnLabel) throws SQLException {
		return _component.getInt(columnLabel);
	}

	public int getInt(int columnIndex) throws SQLException {
		return _component.getInt(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return _component.getLong(columnLabel);
	}

	public long getLong(int columnIndex) throws SQLException {
		return _component.getLong(columnIndex);
	}

	/**
	 * The metadata describes the wrapped set's columns. If a subclass changes what the getters
	 * return, the column count, names and types reported here still come from the wrapped set.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return _component.getMetaData();
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return _component.getNCharacterStream(columnLabel);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return _component.getNCharacterStream(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return _component.getNClob(columnLabel);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return _component.getNClob(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return _component.getNString(columnLabel);
	}

	public String getNString(int columnIndex) throws SQLException {
		return _component.getNString(columnIndex);
	}

	/**
	 * The typed getObject forms pass the requested class through unchanged. The conversion, or a
	 * SQLException when no conversion exists, comes from the wrapped set.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return _component.getObject(columnLabel, type);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return _component.getObject(columnLabel, map);
	}

	public Object getObject(String columnLabel) throws SQLException {
		return _component.getObject(columnLabel);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return _component.getObject(columnIndex, type);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return _component.getObject(columnIndex, map);
	}

	public Object getObject(int columnIndex) throws SQLException {
		return _component.getObject(columnIndex);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return _component.getRef(columnLabel);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return _component.getRef(columnIndex);
	}

	/**
	 * The row number is the wrapped set's. Under JDBC it is 0 when the cursor is before the first
	 * row, after the last row, or the set is empty.
	 */
	public int getRow() throws SQLException {
		return _component.getRow();
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return _component.getRowId(columnLabel);
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return _component.getRowId(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return _component.getSQLXML(columnLabel);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return _component.getSQLXML(columnIndex);
	}

	public short getShort(String columnLabel) throws SQLException {
		return _component.getShort(columnLabel);
	}

	public short getShort(int columnIndex) throws SQLException {
		return _component.getShort(columnIndex);
	}

	/**
	 * Returns the statement that produced the wrapped set, or null if the wrapped set has none.
	 * The decorator adds no statement of its own.
	 */
	public Statement getStatement() throws SQLException {
		return _component.getStatement();
	}

	/**
	 * The string getters return the wrapped set's value as is, including null for SQL NULL. Any
	 * change to the text is left to a subclass that overrides these methods.
	 */
	public String getString(String columnLabel) throws SQLException {
		return _component.getString(columnLabel);
	}

	public String getString(int columnIndex) throws SQLException {
		return _component.getString(columnIndex);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return _component.getTime(columnLabel, cal);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return _component.getTime(columnLabel);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return _component.getTime(columnIndex, cal);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return _component.getTime(columnIndex);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return _component.getTimestamp(columnLabel, cal);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return _component.getTimestamp(columnLabel);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return _component.getTimestamp(columnIndex, cal);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return _component.getTimestamp(columnIndex);
	}

	public int getType() throws SQLException {
		return _component.getType();
	}

	public URL getURL(String columnLabel) throws SQLException {
		return _component.getURL(columnLabel);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return _component.getURL(columnIndex);
	}

	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return _component.getUnicodeStream(columnLabel);
	}

	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return _component.getUnicodeStream(columnIndex);
	}

	/**
	 * Warnings accumulate in the wrapped set as its rows are read. This returns the head of that
	 * chain, or null when there are none.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return _component.getWarnings();
	}

	public void insertRow() throws SQLException {
		_component.insertRow();
	}

	public boolean isAfterLast() throws SQLException {
		return _component.isAfterLast();
	}

	public boolean isBeforeFirst() throws SQLException {
		return _component.isBeforeFirst();
	}

	/**
	 * Reports the wrapped set's closed state. This matches close above, since that method closes
	 * the same object.
	 */
	public boolean isClosed() throws SQLException {
		return _component.isClosed();
	}

	public boolean isFirst() throws SQLException {
		return _component.isFirst();
	}

	public boolean isLast() throws SQLException {
		return _component.isLast();
	}

	/**
	 * The answer comes from the wrapped set alone. So this reports whether the wrapped set wraps
	 * the given interface, not whether this decorator is an instance of it.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return _component.isWrapperFor(iface);
	}

	public boolean last() throws SQLException {
		return _component.last();
	}

	public void moveToCurrentRow() throws SQLException {
		_component.moveToCurrentRow();
	}

	public void moveToInsertRow() throws SQLException {
		_component.moveToInsertRow();
	}

	/**
	 * Advances the wrapped set's cursor. The first call moves from before the first row onto row
	 * 1, and false means the cursor has passed the last row. Every getter above reads the row this
	 * call lands on.
	 */
	public boolean next() throws SQLException {
		return _component.next();
	}

	public boolean previous() throws SQLException {
		return _component.previous();
	}

	public void refreshRow() throws SQLException {
		_component.refreshRow();
	}

	/**
	 * Moves relative to the current row in the wrapped set: relative(0) stays put, relative(-1)
	 * steps back one row, and relative(2) from row 3 goes to row 5. Moving past either end leaves
	 * the cursor outside the rows and returns false.
	 */
	public boolean relative(int rows) throws SQLException {
		return _component.relative(rows);
	}

	public boolean rowDeleted() throws SQLException {
		return _component.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		return _component.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		return _component.rowUpdated();
	}

	/**
	 * The fetch direction is a hint stored in the wrapped set. It does not change the order in
	 * which this decorator hands out rows.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		_component.setFetchDirection(direction);
	}

	/**
	 * The fetch size is only a hint to the wrapped set's driver; a value of 0 leaves the choice to
	 * the driver. Rows already fetched are not affected.
	 */
	public void setFetchSize(int rows) throws SQLException {
		_component.setFetchSize(rows);
	}

	/**
	 * Unwrapping is answered by the wrapped set, so asking for this decorator's own class is
	 * handled there, not here.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return _component.unwrap(iface);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		_component.updateArray(columnLabel, x);
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		_component.updateArray(columnIndex, x);
	}

	/**
	 * The int and long length overloads forward separately. A 4096-byte stream sent through this
	 * form reaches the wrapped set as the int 4096, with no widening to long.
	 */
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		_component.updateAsciiStream(columnLabel, x, length);
	}

	/**
	 * The long form allows lengths beyond the int range. The value is passed through unchanged,
	 * and any limit is enforced by the wrapped set.
	 */
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		_component.updateAsciiStream(columnLabel, x, length);
	}

	/**
	 * Without a length, the wrapped set reads the stream until it ends. The stream must stay open
	 * until the row is written with updateRow or insertRow.
	 */
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		_component.updateAsciiStream(columnLabel, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		_component.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		_component.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		_component.updateAsciiStream(columnIndex, x);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		_component.updateBigDecimal(columnLabel, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		_component.updateBigDecimal(columnIndex, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		_component.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		_component.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		_component.updateBinaryStream(columnLabel, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		_component.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		_component.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		_component.updateBinaryStream(columnIndex, x);
	}

	/**
	 * Blob updates taking a stream forward the stream and length as given. The wrapped set reads
	 * the stream, and the decorator neither copies nor closes it.
	 */
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		_component.updateBlob(columnLabel, inputStream, length);
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		_component.updateBlob(columnLabel, inputStream);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		_component.updateBlob(columnLabel, x);
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		_component.updateBlob(columnIndex, inputStream, length);
	}

	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		_component.updateBlob(columnIndex, inputStream);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		_component.updateBlob(columnIndex, x);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		_component.updateBoolean(columnLabel, x);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		_component.updateBoolean(columnIndex, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		_component.updateByte(columnLabel, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		_component.updateByte(columnIndex, x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		_component.updateBytes(columnLabel, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		_component.updateBytes(columnIndex, x);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		_component.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		_component.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		_component.updateCharacterStream(columnLabel, reader);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		_component.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		_component.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		_component.updateCharacterStream(columnIndex, x);
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		_component.updateClob(columnLabel, reader, length);
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		_component.updateClob(columnLabel, reader);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		_component.updateClob(columnLabel, x);
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		_component.updateClob(columnIndex, reader, length);
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		_component.updateClob(columnIndex, reader);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		_component.updateClob(columnIndex, x);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		_component.updateDate(columnLabel, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		_component.updateDate(columnIndex, x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		_component.updateDouble(columnLabel, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		_component.updateDouble(columnIndex, x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		_component.updateFloat(columnLabel, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		_component.updateFloat(columnIndex, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		_component.updateInt(columnLabel, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		_component.updateInt(columnIndex, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		_component.updateLong(columnLabel, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		_component.updateLong(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		_component.updateNCharacterStream(columnLabel, reader, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		_component.updateNCharacterStream(columnLabel, reader);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		_component.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		_component.updateNCharacterStream(columnIndex, x);
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		_component.updateNClob(columnLabel, reader, length);
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		_component.updateNClob(columnLabel, reader);
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		_component.updateNClob(columnLabel, nClob);
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		_component.updateNClob(columnIndex, reader, length);
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		_component.updateNClob(columnIndex, reader);
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		_component.updateNClob(columnIndex, nClob);
	}

	public void updateNString(String columnLabel, String nString) throws SQLException {
		_component.updateNString(columnLabel, nString);
	}

	public void updateNString(int columnIndex, String nString) throws SQLException {
		_component.updateNString(columnIndex, nString);
	}

	/**
	 * Marks the column as SQL NULL in the wrapped set's pending changes for the current row or the
	 * insert row.
	 */
	public void updateNull(String columnLabel) throws SQLException {
		_component.updateNull(columnLabel);
	}

	public void updateNull(int columnIndex) throws SQLException {
		_component.updateNull(columnIndex);
	}

	/**
	 * For numeric values, scaleOrLength is the number of digits after the decimal point. For
	 * streams and readers, it is the length. The meaning is applied by the wrapped set, not here.
	 */
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		_component.updateObject(columnLabel, x, scaleOrLength);
	}

	/**
	 * The SQLType forms need the JDBC 4.2 interface. They forward the target type unchanged, so
	 * the conversion to that type, or a SQLException when none is supported, comes from the
	 * wrapped set.
	 */
	public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		_component.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
	}

	public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
		_component.updateObject(columnLabel, x, targetSqlType);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		_component.updateObject(columnLabel, x);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		_component.updateObject(columnIndex, x, scaleOrLength);
	}

	public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		_component.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
	}

	public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
		_component.updateObject(columnIndex, x, targetSqlType);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		_component.updateObject(columnIndex, x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		_component.updateRef(columnLabel, x);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		_component.updateRef(columnIndex, x);
	}

	/**
	 * Writes the changes buffered by earlier update calls to the current row of the wrapped set.
	 * Under JDBC, moving the cursor before this call discards those changes. For the insert row,
	 * use moveToInsertRow, then the update calls, then insertRow, then moveToCurrentRow.
	 */
	public void updateRow() throws SQLException {
		_component.updateRow();
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		_component.updateRowId(columnLabel, x);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		_component.updateRowId(columnIndex, x);
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		_component.updateSQLXML(columnLabel, xmlObject);
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		_component.updateSQLXML(columnIndex, xmlObject);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		_component.updateShort(columnLabel, x);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		_component.updateShort(columnIndex, x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		_component.updateString(columnLabel, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		_component.updateString(columnIndex, x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		_component.updateTime(columnLabel, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		_component.updateTime(columnIndex, x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		_component.updateTimestamp(columnLabel, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		_component.updateTimestamp(columnIndex, x);
	}

	/**
	 * Reports on the last getter call made on the wrapped set. Every getter here forwards, so the
	 * order holds. But a subclass getter that returns a value without reading the wrapped set
	 * leaves this reporting on an earlier read.
	 */
	public boolean wasNull() throws SQLException {
		return _component.wasNull();
	}

}
