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

	private final Map<String, Object> _properties = new HashMap<String, Object>();
	private final Map<Object, Object> _parameters = new HashMap<Object, Object>();
	private final List<RowSetListener> _listeners = new ArrayList<RowSetListener>();

	public SQLRowSet(ResultSet resultSet) {
		super(resultSet);
	}

	@SuppressWarnings("unchecked")
	private <T> T property(String name, T defaultValue) {
		Object v = _properties.get(name);
		return v != null ? (T) v : defaultValue;
	}

	public void addRowSetListener(RowSetListener p0) { _listeners.add(p0); }
	public void clearParameters() throws SQLException { _parameters.clear(); }
	public void execute() throws SQLException { throw new SQLException("The row set reads an existing result set; it has no command to run."); }
	public String getCommand() { return property("Command", (String) null); }
	public String getDataSourceName() { return property("DataSourceName", (String) null); }
	public boolean getEscapeProcessing() throws SQLException { return property("EscapeProcessing", false); }
	public int getMaxFieldSize() throws SQLException { return property("MaxFieldSize", 0); }
	public int getMaxRows() throws SQLException { return property("MaxRows", 0); }
	public String getPassword() { return property("Password", (String) null); }
	public int getQueryTimeout() throws SQLException { return property("QueryTimeout", 0); }
	public int getTransactionIsolation() { return property("TransactionIsolation", 0); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { return property("TypeMap", (Map<String, Class<?>>) null); }
	public String getUrl() throws SQLException { return property("Url", (String) null); }
	public String getUsername() { return property("Username", (String) null); }
	public boolean isReadOnly() { return property("ReadOnly", false); }
	public void removeRowSetListener(RowSetListener p0) { _listeners.remove(p0); }
	public void setArray(int p0, Array p1) throws SQLException { _parameters.put(p0, p1); }
	public void setAsciiStream(String p0, InputStream p1, int p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setAsciiStream(String p0, InputStream p1) throws SQLException { _parameters.put(p0, p1); }
	public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setAsciiStream(int p0, InputStream p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBigDecimal(String p0, BigDecimal p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBigDecimal(int p0, BigDecimal p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBinaryStream(String p0, InputStream p1, int p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setBinaryStream(String p0, InputStream p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setBinaryStream(int p0, InputStream p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBlob(String p0, InputStream p1, long p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setBlob(String p0, InputStream p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBlob(String p0, Blob p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBlob(int p0, InputStream p1, long p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setBlob(int p0, InputStream p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBlob(int p0, Blob p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBoolean(String p0, boolean p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBoolean(int p0, boolean p1) throws SQLException { _parameters.put(p0, p1); }
	public void setByte(String p0, byte p1) throws SQLException { _parameters.put(p0, p1); }
	public void setByte(int p0, byte p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBytes(String p0, byte[] p1) throws SQLException { _parameters.put(p0, p1); }
	public void setBytes(int p0, byte[] p1) throws SQLException { _parameters.put(p0, p1); }
	public void setCharacterStream(String p0, Reader p1, int p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setCharacterStream(String p0, Reader p1) throws SQLException { _parameters.put(p0, p1); }
	public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setCharacterStream(int p0, Reader p1) throws SQLException { _parameters.put(p0, p1); }
	public void setClob(String p0, Reader p1, long p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setClob(String p0, Reader p1) throws SQLException { _parameters.put(p0, p1); }
	public void setClob(String p0, Clob p1) throws SQLException { _parameters.put(p0, p1); }
	public void setClob(int p0, Reader p1, long p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setClob(int p0, Reader p1) throws SQLException { _parameters.put(p0, p1); }
	public void setClob(int p0, Clob p1) throws SQLException { _parameters.put(p0, p1); }
	public void setCommand(String p0) throws SQLException { _properties.put("Command", p0); }
	public void setConcurrency(int p0) throws SQLException { _properties.put("Concurrency", p0); }
	public void setDataSourceName(String p0) throws SQLException { _properties.put("DataSourceName", p0); }
	public void setDate(String p0, Date p1, Calendar p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setDate(String p0, Date p1) throws SQLException { _parameters.put(p0, p1); }
	public void setDate(int p0, Date p1, Calendar p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setDate(int p0, Date p1) throws SQLException { _parameters.put(p0, p1); }
	public void setDouble(String p0, double p1) throws SQLException { _parameters.put(p0, p1); }
	public void setDouble(int p0, double p1) throws SQLException { _parameters.put(p0, p1); }
	public void setEscapeProcessing(boolean p0) throws SQLException { _properties.put("EscapeProcessing", p0); }
	public void setFloat(String p0, float p1) throws SQLException { _parameters.put(p0, p1); }
	public void setFloat(int p0, float p1) throws SQLException { _parameters.put(p0, p1); }
	public void setInt(String p0, int p1) throws SQLException { _parameters.put(p0, p1); }
	public void setInt(int p0, int p1) throws SQLException { _parameters.put(p0, p1); }
	public void setLong(String p0, long p1) throws SQLException { _parameters.put(p0, p1); }
	public void setLong(int p0, long p1) throws SQLException { _parameters.put(p0, p1); }
	public void setMaxFieldSize(int p0) throws SQLException { _properties.put("MaxFieldSize", p0); }
	public void setMaxRows(int p0) throws SQLException { _properties.put("MaxRows", p0); }
	public void setNCharacterStream(String p0, Reader p1, long p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setNCharacterStream(String p0, Reader p1) throws SQLException { _parameters.put(p0, p1); }
	public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setNCharacterStream(int p0, Reader p1) throws SQLException { _parameters.put(p0, p1); }
	public void setNClob(String p0, Reader p1, long p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setNClob(String p0, Reader p1) throws SQLException { _parameters.put(p0, p1); }
	public void setNClob(String p0, NClob p1) throws SQLException { _parameters.put(p0, p1); }
	public void setNClob(int p0, Reader p1, long p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setNClob(int p0, Reader p1) throws SQLException { _parameters.put(p0, p1); }
	public void setNClob(int p0, NClob p1) throws SQLException { _parameters.put(p0, p1); }
	public void setNString(String p0, String p1) throws SQLException { _parameters.put(p0, p1); }
	public void setNString(int p0, String p1) throws SQLException { _parameters.put(p0, p1); }
	public void setNull(String p0, int p1, String p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setNull(String p0, int p1) throws SQLException { _parameters.put(p0, p1); }
	public void setNull(int p0, int p1, String p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setNull(int p0, int p1) throws SQLException { _parameters.put(p0, p1); }
	public void setObject(String p0, Object p1, int p2, int p3) throws SQLException { _parameters.put(p0, new Object[] {p1, p2, p3}); }
	public void setObject(String p0, Object p1, int p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setObject(String p0, Object p1) throws SQLException { _parameters.put(p0, p1); }
	public void setObject(int p0, Object p1, int p2, int p3) throws SQLException { _parameters.put(p0, new Object[] {p1, p2, p3}); }
	public void setObject(int p0, Object p1, int p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setObject(int p0, Object p1) throws SQLException { _parameters.put(p0, p1); }
	public void setPassword(String p0) throws SQLException { _properties.put("Password", p0); }
	public void setQueryTimeout(int p0) throws SQLException { _properties.put("QueryTimeout", p0); }
	public void setReadOnly(boolean p0) throws SQLException { _properties.put("ReadOnly", p0); }
	public void setRef(int p0, Ref p1) throws SQLException { _parameters.put(p0, p1); }
	public void setRowId(String p0, RowId p1) throws SQLException { _parameters.put(p0, p1); }
	public void setRowId(int p0, RowId p1) throws SQLException { _parameters.put(p0, p1); }
	public void setSQLXML(String p0, SQLXML p1) throws SQLException { _parameters.put(p0, p1); }
	public void setSQLXML(int p0, SQLXML p1) throws SQLException { _parameters.put(p0, p1); }
	public void setShort(String p0, short p1) throws SQLException { _parameters.put(p0, p1); }
	public void setShort(int p0, short p1) throws SQLException { _parameters.put(p0, p1); }
	public void setString(String p0, String p1) throws SQLException { _parameters.put(p0, p1); }
	public void setString(int p0, String p1) throws SQLException { _parameters.put(p0, p1); }
	public void setTime(String p0, Time p1, Calendar p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setTime(String p0, Time p1) throws SQLException { _parameters.put(p0, p1); }
	public void setTime(int p0, Time p1, Calendar p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setTime(int p0, Time p1) throws SQLException { _parameters.put(p0, p1); }
	public void setTimestamp(String p0, Timestamp p1, Calendar p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setTimestamp(String p0, Timestamp p1) throws SQLException { _parameters.put(p0, p1); }
	public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException { _parameters.put(p0, new Object[] {p1, p2}); }
	public void setTimestamp(int p0, Timestamp p1) throws SQLException { _parameters.put(p0, p1); }
	public void setTransactionIsolation(int p0) throws SQLException { _properties.put("TransactionIsolation", p0); }
	public void setType(int p0) throws SQLException { _properties.put("Type", p0); }
	public void setTypeMap(Map<String, Class<?>> p0) throws SQLException { _properties.put("TypeMap", p0); }
	public void setURL(int p0, URL p1) throws SQLException { _parameters.put(p0, p1); }
	public void setUrl(String p0) throws SQLException { _properties.put("Url", p0); }
	public void setUsername(String p0) throws SQLException { _properties.put("Username", p0); }
}
