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

	public ResultSetDecorator(ResultSet component) {
		_component = component;
	}

	public boolean absolute(int p0) throws SQLException {
		return _component.absolute(p0);
	}

	public void afterLast() throws SQLException {
		_component.afterLast();
	}

	public void beforeFirst() throws SQLException {
		_component.beforeFirst();
	}

	public void cancelRowUpdates() throws SQLException {
		_component.cancelRowUpdates();
	}

	public void clearWarnings() throws SQLException {
		_component.clearWarnings();
	}

	public void close() throws SQLException {
		_component.close();
	}

	public void deleteRow() throws SQLException {
		_component.deleteRow();
	}

	public int findColumn(String p0) throws SQLException {
		return _component.findColumn(p0);
	}

	public boolean first() throws SQLException {
		return _component.first();
	}

	public Array getArray(String p0) throws SQLException {
		return _component.getArray(p0);
	}

	public Array getArray(int p0) throws SQLException {
		return _component.getArray(p0);
	}

	public InputStream getAsciiStream(String p0) throws SQLException {
		return _component.getAsciiStream(p0);
	}

	public InputStream getAsciiStream(int p0) throws SQLException {
		return _component.getAsciiStream(p0);
	}

	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
		return _component.getBigDecimal(p0, p1);
	}

	public BigDecimal getBigDecimal(String p0) throws SQLException {
		return _component.getBigDecimal(p0);
	}

	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
		return _component.getBigDecimal(p0, p1);
	}

	public BigDecimal getBigDecimal(int p0) throws SQLException {
		return _component.getBigDecimal(p0);
	}

	public InputStream getBinaryStream(String p0) throws SQLException {
		return _component.getBinaryStream(p0);
	}

	public InputStream getBinaryStream(int p0) throws SQLException {
		return _component.getBinaryStream(p0);
	}

	public Blob getBlob(String p0) throws SQLException {
		return _component.getBlob(p0);
	}

	public Blob getBlob(int p0) throws SQLException {
		return _component.getBlob(p0);
	}

	public boolean getBoolean(String p0) throws SQLException {
		return _component.getBoolean(p0);
	}

	public boolean getBoolean(int p0) throws SQLException {
		return _component.getBoolean(p0);
	}

	public byte getByte(String p0) throws SQLException {
		return _component.getByte(p0);
	}

	public byte getByte(int p0) throws SQLException {
		return _component.getByte(p0);
	}

	public byte[] getBytes(String p0) throws SQLException {
		return _component.getBytes(p0);
	}

	public byte[] getBytes(int p0) throws SQLException {
		return _component.getBytes(p0);
	}

	public Reader getCharacterStream(String p0) throws SQLException {
		return _component.getCharacterStream(p0);
	}

	public Reader getCharacterStream(int p0) throws SQLException {
		return _component.getCharacterStream(p0);
	}

	public Clob getClob(String p0) throws SQLException {
		return _component.getClob(p0);
	}

	public Clob getClob(int p0) throws SQLException {
		return _component.getClob(p0);
	}

	public int getConcurrency() throws SQLException {
		return _component.getConcurrency();
	}

	public String getCursorName() throws SQLException {
		return _component.getCursorName();
	}

	public Date getDate(String p0, Calendar p1) throws SQLException {
		return _component.getDate(p0, p1);
	}

	public Date getDate(String p0) throws SQLException {
		return _component.getDate(p0);
	}

	public Date getDate(int p0, Calendar p1) throws SQLException {
		return _component.getDate(p0, p1);
	}

	public Date getDate(int p0) throws SQLException {
		return _component.getDate(p0);
	}

	public double getDouble(String p0) throws SQLException {
		return _component.getDouble(p0);
	}

	public double getDouble(int p0) throws SQLException {
		return _component.getDouble(p0);
	}

	public int getFetchDirection() throws SQLException {
		return _component.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return _component.getFetchSize();
	}

	public float getFloat(String p0) throws SQLException {
		return _component.getFloat(p0);
	}

	public float getFloat(int p0) throws SQLException {
		return _component.getFloat(p0);
	}

	public int getHoldability() throws SQLException {
		return _component.getHoldability();
	}

	public int getInt(String p0) throws SQLException {
		return _component.getInt(p0);
	}

	public int getInt(int p0) throws SQLException {
		return _component.getInt(p0);
	}

	public long getLong(String p0) throws SQLException {
		return _component.getLong(p0);
	}

	public long getLong(int p0) throws SQLException {
		return _component.getLong(p0);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return _component.getMetaData();
	}

	public Reader getNCharacterStream(String p0) throws SQLException {
		return _component.getNCharacterStream(p0);
	}

	public Reader getNCharacterStream(int p0) throws SQLException {
		return _component.getNCharacterStream(p0);
	}

	public NClob getNClob(String p0) throws SQLException {
		return _component.getNClob(p0);
	}

	public NClob getNClob(int p0) throws SQLException {
		return _component.getNClob(p0);
	}

	public String getNString(String p0) throws SQLException {
		return _component.getNString(p0);
	}

	public String getNString(int p0) throws SQLException {
		return _component.getNString(p0);
	}

	public <T> T getObject(String p0, Class<T> p1) throws SQLException {
		return _component.getObject(p0, p1);
	}

	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
		return _component.getObject(p0, p1);
	}

	public Object getObject(String p0) throws SQLException {
		return _component.getObject(p0);
	}

	public <T> T getObject(int p0, Class<T> p1) throws SQLException {
		return _component.getObject(p0, p1);
	}

	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
		return _component.getObject(p0, p1);
	}

	public Object getObject(int p0) throws SQLException {
		return _component.getObject(p0);
	}

	public Ref getRef(String p0) throws SQLException {
		return _component.getRef(p0);
	}

	public Ref getRef(int p0) throws SQLException {
		return _component.getRef(p0);
	}

	public int getRow() throws SQLException {
		return _component.getRow();
	}

	public RowId getRowId(String p0) throws SQLException {
		return _component.getRowId(p0);
	}

	public RowId getRowId(int p0) throws SQLException {
		return _component.getRowId(p0);
	}

	public SQLXML getSQLXML(String p0) throws SQLException {
		return _component.getSQLXML(p0);
	}

	public SQLXML getSQLXML(int p0) throws SQLException {
		return _component.getSQLXML(p0);
	}

	public short getShort(String p0) throws SQLException {
		return _component.getShort(p0);
	}

	public short getShort(int p0) throws SQLException {
		return _component.getShort(p0);
	}

	public Statement getStatement() throws SQLException {
		return _component.getStatement();
	}

	public String getString(String p0) throws SQLException {
		return _component.getString(p0);
	}

	public String getString(int p0) throws SQLException {
		return _component.getString(p0);
	}

	public Time getTime(String p0, Calendar p1) throws SQLException {
		return _component.getTime(p0, p1);
	}

	public Time getTime(String p0) throws SQLException {
		return _component.getTime(p0);
	}

	public Time getTime(int p0, Calendar p1) throws SQLException {
		return _component.getTime(p0, p1);
	}

	public Time getTime(int p0) throws SQLException {
		return _component.getTime(p0);
	}

	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException {
		return _component.getTimestamp(p0, p1);
	}

	public Timestamp getTimestamp(String p0) throws SQLException {
		return _component.getTimestamp(p0);
	}

	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException {
		return _component.getTimestamp(p0, p1);
	}

	public Timestamp getTimestamp(int p0) throws SQLException {
		return _component.getTimestamp(p0);
	}

	public int getType() throws SQLException {
		return _component.getType();
	}

	public URL getURL(String p0) throws SQLException {
		return _component.getURL(p0);
	}

	public URL getURL(int p0) throws SQLException {
		return _component.getURL(p0);
	}

	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(String p0) throws SQLException {
		return _component.getUnicodeStream(p0);
	}

	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(int p0) throws SQLException {
		return _component.getUnicodeStream(p0);
	}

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

	public boolean isClosed() throws SQLException {
		return _component.isClosed();
	}

	public boolean isFirst() throws SQLException {
		return _component.isFirst();
	}

	public boolean isLast() throws SQLException {
		return _component.isLast();
	}

	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		return _component.isWrapperFor(p0);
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

	public boolean next() throws SQLException {
		return _component.next();
	}

	public boolean previous() throws SQLException {
		return _component.previous();
	}

	public void refreshRow() throws SQLException {
		_component.refreshRow();
	}

	public boolean relative(int p0) throws SQLException {
		return _component.relative(p0);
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

	public void setFetchDirection(int p0) throws SQLException {
		_component.setFetchDirection(p0);
	}

	public void setFetchSize(int p0) throws SQLException {
		_component.setFetchSize(p0);
	}

	public <T> T unwrap(Class<T> p0) throws SQLException {
		return _component.unwrap(p0);
	}

	public void updateArray(String p0, Array p1) throws SQLException {
		_component.updateArray(p0, p1);
	}

	public void updateArray(int p0, Array p1) throws SQLException {
		_component.updateArray(p0, p1);
	}

	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
		_component.updateAsciiStream(p0, p1, p2);
	}

	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
		_component.updateAsciiStream(p0, p1, p2);
	}

	public void updateAsciiStream(String p0, InputStream p1) throws SQLException {
		_component.updateAsciiStream(p0, p1);
	}

	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
		_component.updateAsciiStream(p0, p1, p2);
	}

	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
		_component.updateAsciiStream(p0, p1, p2);
	}

	public void updateAsciiStream(int p0, InputStream p1) throws SQLException {
		_component.updateAsciiStream(p0, p1);
	}

	public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException {
		_component.updateBigDecimal(p0, p1);
	}

	public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException {
		_component.updateBigDecimal(p0, p1);
	}

	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
		_component.updateBinaryStream(p0, p1, p2);
	}

	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
		_component.updateBinaryStream(p0, p1, p2);
	}

	public void updateBinaryStream(String p0, InputStream p1) throws SQLException {
		_component.updateBinaryStream(p0, p1);
	}

	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
		_component.updateBinaryStream(p0, p1, p2);
	}

	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
		_component.updateBinaryStream(p0, p1, p2);
	}

	public void updateBinaryStream(int p0, InputStream p1) throws SQLException {
		_component.updateBinaryStream(p0, p1);
	}

	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException {
		_component.updateBlob(p0, p1, p2);
	}

	public void updateBlob(String p0, InputStream p1) throws SQLException {
		_component.updateBlob(p0, p1);
	}

	public void updateBlob(String p0, Blob p1) throws SQLException {
		_component.updateBlob(p0, p1);
	}

	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException {
		_component.updateBlob(p0, p1, p2);
	}

	public void updateBlob(int p0, InputStream p1) throws SQLException {
		_component.updateBlob(p0, p1);
	}

	public void updateBlob(int p0, Blob p1) throws SQLException {
		_component.updateBlob(p0, p1);
	}

	public void updateBoolean(String p0, boolean p1) throws SQLException {
		_component.updateBoolean(p0, p1);
	}

	public void updateBoolean(int p0, boolean p1) throws SQLException {
		_component.updateBoolean(p0, p1);
	}

	public void updateByte(String p0, byte p1) throws SQLException {
		_component.updateByte(p0, p1);
	}

	public void updateByte(int p0, byte p1) throws SQLException {
		_component.updateByte(p0, p1);
	}

	public void updateBytes(String p0, byte[] p1) throws SQLException {
		_component.updateBytes(p0, p1);
	}

	public void updateBytes(int p0, byte[] p1) throws SQLException {
		_component.updateBytes(p0, p1);
	}

	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException {
		_component.updateCharacterStream(p0, p1, p2);
	}

	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		_component.updateCharacterStream(p0, p1, p2);
	}

	public void updateCharacterStream(String p0, Reader p1) throws SQLException {
		_component.updateCharacterStream(p0, p1);
	}

	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException {
		_component.updateCharacterStream(p0, p1, p2);
	}

	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		_component.updateCharacterStream(p0, p1, p2);
	}

	public void updateCharacterStream(int p0, Reader p1) throws SQLException {
		_component.updateCharacterStream(p0, p1);
	}

	public void updateClob(String p0, Reader p1, long p2) throws SQLException {
		_component.updateClob(p0, p1, p2);
	}

	public void updateClob(String p0, Reader p1) throws SQLException {
		_component.updateClob(p0, p1);
	}

	public void updateClob(String p0, Clob p1) throws SQLException {
		_component.updateClob(p0, p1);
	}

	public void updateClob(int p0, Reader p1, long p2) throws SQLException {
		_component.updateClob(p0, p1, p2);
	}

	public void updateClob(int p0, Reader p1) throws SQLException {
		_component.updateClob(p0, p1);
	}

	public void updateClob(int p0, Clob p1) throws SQLException {
		_component.updateClob(p0, p1);
	}

	public void updateDate(String p0, Date p1) throws SQLException {
		_component.updateDate(p0, p1);
	}

	public void updateDate(int p0, Date p1) throws SQLException {
		_component.updateDate(p0, p1);
	}

	public void updateDouble(String p0, double p1) throws SQLException {
		_component.updateDouble(p0, p1);
	}

	public void updateDouble(int p0, double p1) throws SQLException {
		_component.updateDouble(p0, p1);
	}

	public void updateFloat(String p0, float p1) throws SQLException {
		_component.updateFloat(p0, p1);
	}

	public void updateFloat(int p0, float p1) throws SQLException {
		_component.updateFloat(p0, p1);
	}

	public void updateInt(String p0, int p1) throws SQLException {
		_component.updateInt(p0, p1);
	}

	public void updateInt(int p0, int p1) throws SQLException {
		_component.updateInt(p0, p1);
	}

	public void updateLong(String p0, long p1) throws SQLException {
		_component.updateLong(p0, p1);
	}

	public void updateLong(int p0, long p1) throws SQLException {
		_component.updateLong(p0, p1);
	}

	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		_component.updateNCharacterStream(p0, p1, p2);
	}

	public void updateNCharacterStream(String p0, Reader p1) throws SQLException {
		_component.updateNCharacterStream(p0, p1);
	}

	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		_component.updateNCharacterStream(p0, p1, p2);
	}

	public void updateNCharacterStream(int p0, Reader p1) throws SQLException {
		_component.updateNCharacterStream(p0, p1);
	}

	public void updateNClob(String p0, Reader p1, long p2) throws SQLException {
		_component.updateNClob(p0, p1, p2);
	}

	public void updateNClob(String p0, Reader p1) throws SQLException {
		_component.updateNClob(p0, p1);
	}

	public void updateNClob(String p0, NClob p1) throws SQLException {
		_component.updateNClob(p0, p1);
	}

	public void updateNClob(int p0, Reader p1, long p2) throws SQLException {
		_component.updateNClob(p0, p1, p2);
	}

	public void updateNClob(int p0, Reader p1) throws SQLException {
		_component.updateNClob(p0, p1);
	}

	public void updateNClob(int p0, NClob p1) throws SQLException {
		_component.updateNClob(p0, p1);
	}

	public void updateNString(String p0, String p1) throws SQLException {
		_component.updateNString(p0, p1);
	}

	public void updateNString(int p0, String p1) throws SQLException {
		_component.updateNString(p0, p1);
	}

	public void updateNull(String p0) throws SQLException {
		_component.updateNull(p0);
	}

	public void updateNull(int p0) throws SQLException {
		_component.updateNull(p0);
	}

	public void updateObject(String p0, Object p1, int p2) throws SQLException {
		_component.updateObject(p0, p1, p2);
	}

	public void updateObject(String p0, Object p1, SQLType p2, int p3) throws SQLException {
		_component.updateObject(p0, p1, p2, p3);
	}

	public void updateObject(String p0, Object p1, SQLType p2) throws SQLException {
		_component.updateObject(p0, p1, p2);
	}

	public void updateObject(String p0, Object p1) throws SQLException {
		_component.updateObject(p0, p1);
	}

	public void updateObject(int p0, Object p1, int p2) throws SQLException {
		_component.updateObject(p0, p1, p2);
	}

	public void updateObject(int p0, Object p1, SQLType p2, int p3) throws SQLException {
		_component.updateObject(p0, p1, p2, p3);
	}

	public void updateObject(int p0, Object p1, SQLType p2) throws SQLException {
		_component.updateObject(p0, p1, p2);
	}

	public void updateObject(int p0, Object p1) throws SQLException {
		_component.updateObject(p0, p1);
	}

	public void updateRef(String p0, Ref p1) throws SQLException {
		_component.updateRef(p0, p1);
	}

	public void updateRef(int p0, Ref p1) throws SQLException {
		_component.updateRef(p0, p1);
	}

	public void updateRow() throws SQLException {
		_component.updateRow();
	}

	public void updateRowId(String p0, RowId p1) throws SQLException {
		_component.updateRowId(p0, p1);
	}

	public void updateRowId(int p0, RowId p1) throws SQLException {
		_component.updateRowId(p0, p1);
	}

	public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
		_component.updateSQLXML(p0, p1);
	}

	public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
		_component.updateSQLXML(p0, p1);
	}

	public void updateShort(String p0, short p1) throws SQLException {
		_component.updateShort(p0, p1);
	}

	public void updateShort(int p0, short p1) throws SQLException {
		_component.updateShort(p0, p1);
	}

	public void updateString(String p0, String p1) throws SQLException {
		_component.updateString(p0, p1);
	}

	public void updateString(int p0, String p1) throws SQLException {
		_component.updateString(p0, p1);
	}

	public void updateTime(String p0, Time p1) throws SQLException {
		_component.updateTime(p0, p1);
	}

	public void updateTime(int p0, Time p1) throws SQLException {
		_component.updateTime(p0, p1);
	}

	public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
		_component.updateTimestamp(p0, p1);
	}

	public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
		_component.updateTimestamp(p0, p1);
	}

	public boolean wasNull() throws SQLException {
		return _component.wasNull();
	}

}
