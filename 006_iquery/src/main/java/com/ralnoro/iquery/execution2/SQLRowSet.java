/*
 * Presents an already-open JDBC result set as a row set; the constructor hands that result set to
 * the decorator base. The row set part here is bookkeeping. Each property setter stores its value
 * in a map under a fixed name, which the matching getter reads back with a default. Each parameter
 * setter stores its value in a second map keyed by index or name. Listeners are kept in a list.
 * Both maps are private, and no method here passes their contents to the wrapped result set.
 * Executing is refused.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.execution.ResultSetDecorator;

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
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.RowSet;
import javax.sql.RowSetListener;

/**
 * A row set over the JDBC result set of a query that has already run: cursor moves and reads go
 * to that result set. The row set properties and command parameters are kept, but there is no
 * command of its own to execute.
 */
public class SQLRowSet extends ResultSetDecorator implements RowSet {

	/**
	 * Row set properties keyed by the names used below, such as "MaxRows". Each key is written by
	 * exactly one setter, with a value of the type its getter expects, which keeps the unchecked
	 * cast in property sound.
	 */
	private final Map<String, Object> _properties = new HashMap<String, Object>();
	/**
	 * Command parameters keyed by a boxed Integer for the indexed forms and by a String for the
	 * named forms, so index 1 and name "1" are separate entries. A later call for the same key
	 * replaces the earlier value, whatever its kind.
	 */
	private final Map<Object, Object> _parameters = new HashMap<Object, Object>();
	/**
	 * Listeners in the order added; duplicates are kept, so a listener added twice needs two
	 * removals.
	 */
	private final List<RowSetListener> _listeners = new ArrayList<RowSetListener>();

	/**
	 * Properties and parameters start empty, so every getter returns its default until the
	 * matching setter has run.
	 */
	public SQLRowSet(ResultSet resultSet) {
		super(resultSet);
	}

	/**
	 * Returns the stored value, or the default when the key was never set or was set to null. The
	 * cast is erased, so a value of the wrong type would fail with a ClassCastException in the
	 * calling getter. Example: after setMaxRows(500) the map holds Integer 500 under "MaxRows" and
	 * getMaxRows unboxes it to 500; before any set it returns 0.
	 */
	@SuppressWarnings("unchecked")
	private <T> T property(String name, T defaultValue) {
		Object v = _properties.get(name);
		return v != null ? (T) v : defaultValue;
	}

	public void addRowSetListener(RowSetListener listener) { _listeners.add(listener); }
	/**
	 * Clears the parameters only; the properties, the command among them, stay as they are.
	 */
	public void clearParameters() throws SQLException { _parameters.clear(); }
	/**
	 * Always throws, even after setCommand; the command text is only recorded for getCommand.
	 */
	public void execute() throws SQLException { throw new SQLException("The row set reads an existing result set; it has no command to run."); }
	/**
	 * The (String) null default fixes the type argument of property as String; the other null
	 * defaults are cast the same way for their types.
	 */
	public String getCommand() { return property("Command", (String) null); }
	public String getDataSourceName() { return property("DataSourceName", (String) null); }
	/**
	 * The primitive getters unbox the stored Boolean or Integer. Their setters autobox, so a value
	 * that was set is never null and the default applies only before the first set.
	 */
	public boolean getEscapeProcessing() throws SQLException { return property("EscapeProcessing", false); }
	public int getMaxFieldSize() throws SQLException { return property("MaxFieldSize", 0); }
	public int getMaxRows() throws SQLException { return property("MaxRows", 0); }
	public String getPassword() { return property("Password", (String) null); }
	public int getQueryTimeout() throws SQLException { return property("QueryTimeout", 0); }
	/**
	 * Any int given to setTransactionIsolation is stored and returned as is; unset, the result is
	 * 0.
	 */
	public int getTransactionIsolation() { return property("TransactionIsolation", 0); }
	/**
	 * Returns the very map passed to setTypeMap, not a copy, so later changes the caller makes to
	 * it show here.
	 */
	public Map<String, Class<?>> getTypeMap() throws SQLException { return property("TypeMap", (Map<String, Class<?>>) null); }
	public String getUrl() throws SQLException { return property("Url", (String) null); }
	public String getUsername() { return property("Username", (String) null); }
	public boolean isReadOnly() { return property("ReadOnly", false); }
	/**
	 * Removes the first entry equal to the listener; a listener that was never added is ignored.
	 */
	public void removeRowSetListener(RowSetListener listener) { _listeners.remove(listener); }
	/**
	 * Indexed setters box the index to an Integer key and store the value alone. No range check is
	 * made, so index 0 or a negative index is stored like any other.
	 */
	public void setArray(int i, Array x) throws SQLException { _parameters.put(i, x); }
	/**
	 * Forms with a length store a two-element array of the stream and the boxed length. For
	 * example setAsciiStream("doc", in, 64) stores {in, 64} under "doc". The stream is kept, not
	 * read.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { _parameters.put(parameterName, new Object[] {x, length}); }
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException { _parameters.put(parameterName, x); }
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { _parameters.put(parameterIndex, new Object[] {x, length}); }
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { _parameters.put(parameterName, x); }
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { _parameters.put(parameterName, new Object[] {x, length}); }
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException { _parameters.put(parameterName, x); }
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { _parameters.put(parameterIndex, new Object[] {x, length}); }
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { _parameters.put(parameterIndex, x); }
	/**
	 * The blob and clob lengths are long and box to a Long, while the stream forms above box an
	 * int length to an Integer.
	 */
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { _parameters.put(parameterName, new Object[] {inputStream, length}); }
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException { _parameters.put(parameterName, inputStream); }
	public void setBlob(String parameterName, Blob x) throws SQLException { _parameters.put(parameterName, x); }
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { _parameters.put(parameterIndex, new Object[] {inputStream, length}); }
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { _parameters.put(parameterIndex, inputStream); }
	/**
	 * As with every setter, a Blob for an index replaces whatever that index held, such as an
	 * earlier stream stored with its length.
	 */
	public void setBlob(int i, Blob x) throws SQLException { _parameters.put(i, x); }
	public void setBoolean(String parameterName, boolean x) throws SQLException { _parameters.put(parameterName, x); }
	/**
	 * Primitive values are autoboxed: setBoolean(2, true) stores Boolean.TRUE under key 2.
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setByte(String parameterName, byte x) throws SQLException { _parameters.put(parameterName, x); }
	public void setByte(int parameterIndex, byte x) throws SQLException { _parameters.put(parameterIndex, x); }
	/**
	 * The byte array is stored by reference, so changing it after the call changes the stored
	 * parameter.
	 */
	public void setBytes(String parameterName, byte[] x) throws SQLException { _parameters.put(parameterName, x); }
	public void setBytes(int parameterIndex, byte[] x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { _parameters.put(parameterName, new Object[] {reader, length}); }
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException { _parameters.put(parameterName, reader); }
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { _parameters.put(parameterIndex, new Object[] {reader, length}); }
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { _parameters.put(parameterIndex, reader); }
	public void setClob(String parameterName, Reader reader, long length) throws SQLException { _parameters.put(parameterName, new Object[] {reader, length}); }
	public void setClob(String parameterName, Reader reader) throws SQLException { _parameters.put(parameterName, reader); }
	public void setClob(String parameterName, Clob x) throws SQLException { _parameters.put(parameterName, x); }
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { _parameters.put(parameterIndex, new Object[] {reader, length}); }
	public void setClob(int parameterIndex, Reader reader) throws SQLException { _parameters.put(parameterIndex, reader); }
	public void setClob(int i, Clob x) throws SQLException { _parameters.put(i, x); }
	/**
	 * Property setters write the fixed key that the matching getter reads. A null command is
	 * stored, and it reads back as null through the default as well.
	 */
	public void setCommand(String cmd) throws SQLException { _properties.put("Command", cmd); }
	public void setConcurrency(int concurrency) throws SQLException { _properties.put("Concurrency", concurrency); }
	public void setDataSourceName(String name) throws SQLException { _properties.put("DataSourceName", name); }
	/**
	 * Calendar forms store a pair of the value and the calendar, while the plain form stores the
	 * value alone, so a reader of the map must check for an array to tell them apart.
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { _parameters.put(parameterName, new Object[] {x, cal}); }
	public void setDate(String parameterName, Date x) throws SQLException { _parameters.put(parameterName, x); }
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { _parameters.put(parameterIndex, new Object[] {x, cal}); }
	public void setDate(int parameterIndex, Date x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setDouble(String parameterName, double x) throws SQLException { _parameters.put(parameterName, x); }
	public void setDouble(int parameterIndex, double x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setEscapeProcessing(boolean enable) throws SQLException { _properties.put("EscapeProcessing", enable); }
	public void setFloat(String parameterName, float x) throws SQLException { _parameters.put(parameterName, x); }
	public void setFloat(int parameterIndex, float x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setInt(String parameterName, int x) throws SQLException { _parameters.put(parameterName, x); }
	public void setInt(int parameterIndex, int x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setLong(String parameterName, long x) throws SQLException { _parameters.put(parameterName, x); }
	public void setLong(int parameterIndex, long x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setMaxFieldSize(int max) throws SQLException { _properties.put("MaxFieldSize", max); }
	public void setMaxRows(int max) throws SQLException { _properties.put("MaxRows", max); }
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException { _parameters.put(parameterName, new Object[] {value, length}); }
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException { _parameters.put(parameterName, value); }
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { _parameters.put(parameterIndex, new Object[] {value, length}); }
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { _parameters.put(parameterIndex, value); }
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException { _parameters.put(parameterName, new Object[] {reader, length}); }
	public void setNClob(String parameterName, Reader reader) throws SQLException { _parameters.put(parameterName, reader); }
	public void setNClob(String parameterName, NClob value) throws SQLException { _parameters.put(parameterName, value); }
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { _parameters.put(parameterIndex, new Object[] {reader, length}); }
	public void setNClob(int parameterIndex, Reader reader) throws SQLException { _parameters.put(parameterIndex, reader); }
	public void setNClob(int parameterIndex, NClob value) throws SQLException { _parameters.put(parameterIndex, value); }
	public void setNString(String parameterName, String value) throws SQLException { _parameters.put(parameterName, value); }
	public void setNString(int parameterIndex, String value) throws SQLException { _parameters.put(parameterIndex, value); }
	/**
	 * setNull stores the SQL type code itself, boxed, or a pair of code and type name for the
	 * three-argument form. The entry under the key then holds that code, not null.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { _parameters.put(parameterName, new Object[] {sqlType, typeName}); }
	public void setNull(String parameterName, int sqlType) throws SQLException { _parameters.put(parameterName, sqlType); }
	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException { _parameters.put(paramIndex, new Object[] {sqlType, typeName}); }
	public void setNull(int parameterIndex, int sqlType) throws SQLException { _parameters.put(parameterIndex, sqlType); }
	/**
	 * Forms with a target type store an array of the value and the type, plus the scale when
	 * given. Example: setObject("amt", v, Types.DECIMAL, 2) stores {v, DECIMAL, 2} under "amt".
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { _parameters.put(parameterName, new Object[] {x, targetSqlType, scale}); }
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { _parameters.put(parameterName, new Object[] {x, targetSqlType}); }
	public void setObject(String parameterName, Object x) throws SQLException { _parameters.put(parameterName, x); }
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { _parameters.put(parameterIndex, new Object[] {x, targetSqlType, scaleOrLength}); }
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { _parameters.put(parameterIndex, new Object[] {x, targetSqlType}); }
	public void setObject(int parameterIndex, Object x) throws SQLException { _parameters.put(parameterIndex, x); }
	/**
	 * The password is kept as the given String in the property map and handed back unchanged by
	 * getPassword.
	 */
	public void setPassword(String password) throws SQLException { _properties.put("Password", password); }
	public void setQueryTimeout(int seconds) throws SQLException { _properties.put("QueryTimeout", seconds); }
	public void setReadOnly(boolean value) throws SQLException { _properties.put("ReadOnly", value); }
	public void setRef(int i, Ref x) throws SQLException { _parameters.put(i, x); }
	public void setRowId(String parameterName, RowId x) throws SQLException { _parameters.put(parameterName, x); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { _parameters.put(parameterName, xmlObject); }
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { _parameters.put(parameterIndex, xmlObject); }
	public void setShort(String parameterName, short x) throws SQLException { _parameters.put(parameterName, x); }
	public void setShort(int parameterIndex, short x) throws SQLException { _parameters.put(parameterIndex, x); }
	/**
	 * A null string is stored as a null value; HashMap keeps the entry, so the key counts as
	 * present.
	 */
	public void setString(String parameterName, String x) throws SQLException { _parameters.put(parameterName, x); }
	public void setString(int parameterIndex, String x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { _parameters.put(parameterName, new Object[] {x, cal}); }
	public void setTime(String parameterName, Time x) throws SQLException { _parameters.put(parameterName, x); }
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { _parameters.put(parameterIndex, new Object[] {x, cal}); }
	public void setTime(int parameterIndex, Time x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { _parameters.put(parameterName, new Object[] {x, cal}); }
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException { _parameters.put(parameterName, x); }
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { _parameters.put(parameterIndex, new Object[] {x, cal}); }
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setTransactionIsolation(int level) throws SQLException { _properties.put("TransactionIsolation", level); }
	/**
	 * The type goes only into the property map; this call does nothing to the wrapped result set.
	 */
	public void setType(int type) throws SQLException { _properties.put("Type", type); }
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { _properties.put("TypeMap", map); }
	/**
	 * setURL stores a parameter value keyed by index, unlike setUrl below, which sets the "Url"
	 * property that getUrl reads.
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException { _parameters.put(parameterIndex, x); }
	public void setUrl(String url) throws SQLException { _properties.put("Url", url); }
	public void setUsername(String name) throws SQLException { _properties.put("Username", name); }
}
