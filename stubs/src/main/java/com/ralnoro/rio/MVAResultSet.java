/* Stand-in for the vendor's JDBC driver to the compute server (rio): MVAResultSet, a result set of the compute server. Reads the H2 database of the compute stand-in, see README, "Stand-ins". */
package com.ralnoro.rio;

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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

public class MVAResultSet implements ResultSet {
	private final ResultSet _rs;
	private final Statement _statement;

	public MVAResultSet(ResultSet rs) {
		this(rs, null);
	}

	public MVAResultSet(ResultSet rs, Statement statement) {
		_rs = rs;
		_statement = statement;
	}

	public ResultSetMetaData getMetaData() throws SQLException { return new MVAResultSetMetaData(_rs.getMetaData()); }
	public Statement getStatement() throws SQLException { return _statement != null ? _statement : _rs.getStatement(); }
	public boolean absolute(int p0) throws SQLException { return _rs.absolute(p0); }
	public void afterLast() throws SQLException { _rs.afterLast(); }
	public void beforeFirst() throws SQLException { _rs.beforeFirst(); }
	public void cancelRowUpdates() throws SQLException { _rs.cancelRowUpdates(); }
	public void clearWarnings() throws SQLException { _rs.clearWarnings(); }
	public void close() throws SQLException { _rs.close(); }
	public void deleteRow() throws SQLException { _rs.deleteRow(); }
	public int findColumn(String p0) throws SQLException { return _rs.findColumn(p0); }
	public boolean first() throws SQLException { return _rs.first(); }
	public Array getArray(String p0) throws SQLException { return _rs.getArray(p0); }
	public Array getArray(int p0) throws SQLException { return _rs.getArray(p0); }
	public java.io.InputStream getAsciiStream(String p0) throws SQLException { return _rs.getAsciiStream(p0); }
	public java.io.InputStream getAsciiStream(int p0) throws SQLException { return _rs.getAsciiStream(p0); }
	public java.math.BigDecimal getBigDecimal(String p0, int p1) throws SQLException { return _rs.getBigDecimal(p0, p1); }
	public java.math.BigDecimal getBigDecimal(String p0) throws SQLException { return _rs.getBigDecimal(p0); }
	public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException { return _rs.getBigDecimal(p0, p1); }
	public java.math.BigDecimal getBigDecimal(int p0) throws SQLException { return _rs.getBigDecimal(p0); }
	public java.io.InputStream getBinaryStream(String p0) throws SQLException { return _rs.getBinaryStream(p0); }
	public java.io.InputStream getBinaryStream(int p0) throws SQLException { return _rs.getBinaryStream(p0); }
	public Blob getBlob(String p0) throws SQLException { return _rs.getBlob(p0); }
	public Blob getBlob(int p0) throws SQLException { return _rs.getBlob(p0); }
	public boolean getBoolean(String p0) throws SQLException { return _rs.getBoolean(p0); }
	public boolean getBoolean(int p0) throws SQLException { return _rs.getBoolean(p0); }
	public byte getByte(String p0) throws SQLException { return _rs.getByte(p0); }
	public byte getByte(int p0) throws SQLException { return _rs.getByte(p0); }
	public byte[] getBytes(String p0) throws SQLException { return _rs.getBytes(p0); }
	public byte[] getBytes(int p0) throws SQLException { return _rs.getBytes(p0); }
	public java.io.Reader getCharacterStream(String p0) throws SQLException { return _rs.getCharacterStream(p0); }
	public java.io.Reader getCharacterStream(int p0) throws SQLException { return _rs.getCharacterStream(p0); }
	public Clob getClob(String p0) throws SQLException { return _rs.getClob(p0); }
	public Clob getClob(int p0) throws SQLException { return _rs.getClob(p0); }
	public int getConcurrency() throws SQLException { return _rs.getConcurrency(); }
	public String getCursorName() throws SQLException { return _rs.getCursorName(); }
	public Date getDate(String p0, java.util.Calendar p1) throws SQLException { return _rs.getDate(p0, p1); }
	public Date getDate(String p0) throws SQLException { return _rs.getDate(p0); }
	public Date getDate(int p0, java.util.Calendar p1) throws SQLException { return _rs.getDate(p0, p1); }
	public Date getDate(int p0) throws SQLException { return _rs.getDate(p0); }
	public double getDouble(String p0) throws SQLException { return _rs.getDouble(p0); }
	public double getDouble(int p0) throws SQLException { return _rs.getDouble(p0); }
	public int getFetchDirection() throws SQLException { return _rs.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return _rs.getFetchSize(); }
	public float getFloat(String p0) throws SQLException { return _rs.getFloat(p0); }
	public float getFloat(int p0) throws SQLException { return _rs.getFloat(p0); }
	public int getHoldability() throws SQLException { return _rs.getHoldability(); }
	public int getInt(String p0) throws SQLException { return _rs.getInt(p0); }
	public int getInt(int p0) throws SQLException { return _rs.getInt(p0); }
	public long getLong(String p0) throws SQLException { return _rs.getLong(p0); }
	public long getLong(int p0) throws SQLException { return _rs.getLong(p0); }
	public java.io.Reader getNCharacterStream(String p0) throws SQLException { return _rs.getNCharacterStream(p0); }
	public java.io.Reader getNCharacterStream(int p0) throws SQLException { return _rs.getNCharacterStream(p0); }
	public NClob getNClob(String p0) throws SQLException { return _rs.getNClob(p0); }
	public NClob getNClob(int p0) throws SQLException { return _rs.getNClob(p0); }
	public String getNString(String p0) throws SQLException { return _rs.getNString(p0); }
	public String getNString(int p0) throws SQLException { return _rs.getNString(p0); }
	public <T> T getObject(String p0, Class<T> p1) throws SQLException { return _rs.getObject(p0, p1); }
	public Object getObject(String p0, java.util.Map<String, Class<?>> p1) throws SQLException { return _rs.getObject(p0, p1); }
	public Object getObject(String p0) throws SQLException { return _rs.getObject(p0); }
	public <T> T getObject(int p0, Class<T> p1) throws SQLException { return _rs.getObject(p0, p1); }
	public Object getObject(int p0, java.util.Map<String, Class<?>> p1) throws SQLException { return _rs.getObject(p0, p1); }
	public Object getObject(int p0) throws SQLException { return _rs.getObject(p0); }
	public Ref getRef(String p0) throws SQLException { return _rs.getRef(p0); }
	public Ref getRef(int p0) throws SQLException { return _rs.getRef(p0); }
	public int getRow() throws SQLException { return _rs.getRow(); }
	public RowId getRowId(String p0) throws SQLException { return _rs.getRowId(p0); }
	public RowId getRowId(int p0) throws SQLException { return _rs.getRowId(p0); }
	public SQLXML getSQLXML(String p0) throws SQLException { return _rs.getSQLXML(p0); }
	public SQLXML getSQLXML(int p0) throws SQLException { return _rs.getSQLXML(p0); }
	public short getShort(String p0) throws SQLException { return _rs.getShort(p0); }
	public short getShort(int p0) throws SQLException { return _rs.getShort(p0); }
	public String getString(String p0) throws SQLException { return getString(_rs.findColumn(p0)); }
	/** A number's plain text (30, not H2's 3E+1 of a DECFLOAT sum); a missing character value is blank (""), as the server answers it. */
	public String getString(int p0) throws SQLException {
		Object value = _rs.getObject(p0);
		if (value == null) return String.class.getName().equals(_rs.getMetaData().getColumnClassName(p0)) ? "" : null;
		return value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : _rs.getString(p0);
	}
	public Time getTime(String p0, java.util.Calendar p1) throws SQLException { return _rs.getTime(p0, p1); }
	public Time getTime(String p0) throws SQLException { return _rs.getTime(p0); }
	public Time getTime(int p0, java.util.Calendar p1) throws SQLException { return _rs.getTime(p0, p1); }
	public Time getTime(int p0) throws SQLException { return _rs.getTime(p0); }
	public Timestamp getTimestamp(String p0, java.util.Calendar p1) throws SQLException { return _rs.getTimestamp(p0, p1); }
	public Timestamp getTimestamp(String p0) throws SQLException { return _rs.getTimestamp(p0); }
	public Timestamp getTimestamp(int p0, java.util.Calendar p1) throws SQLException { return _rs.getTimestamp(p0, p1); }
	public Timestamp getTimestamp(int p0) throws SQLException { return _rs.getTimestamp(p0); }
	public int getType() throws SQLException { return _rs.getType(); }
	public java.net.URL getURL(String p0) throws SQLException { return _rs.getURL(p0); }
	public java.net.URL getURL(int p0) throws SQLException { return _rs.getURL(p0); }
	public java.io.InputStream getUnicodeStream(String p0) throws SQLException { return _rs.getUnicodeStream(p0); }
	public java.io.InputStream getUnicodeStream(int p0) throws SQLException { return _rs.getUnicodeStream(p0); }
	public SQLWarning getWarnings() throws SQLException { return _rs.getWarnings(); }
	public void insertRow() throws SQLException { _rs.insertRow(); }
	public boolean isAfterLast() throws SQLException { return _rs.isAfterLast(); }
	public boolean isBeforeFirst() throws SQLException { return _rs.isBeforeFirst(); }
	public boolean isClosed() throws SQLException { return _rs.isClosed(); }
	public boolean isFirst() throws SQLException { return _rs.isFirst(); }
	public boolean isLast() throws SQLException { return _rs.isLast(); }
	public boolean isWrapperFor(Class<?> p0) throws SQLException { return _rs.isWrapperFor(p0); }
	public boolean last() throws SQLException { return _rs.last(); }
	public void moveToCurrentRow() throws SQLException { _rs.moveToCurrentRow(); }
	public void moveToInsertRow() throws SQLException { _rs.moveToInsertRow(); }
	public boolean next() throws SQLException { return _rs.next(); }
	public boolean previous() throws SQLException { return _rs.previous(); }
	public void refreshRow() throws SQLException { _rs.refreshRow(); }
	public boolean relative(int p0) throws SQLException { return _rs.relative(p0); }
	public boolean rowDeleted() throws SQLException { return _rs.rowDeleted(); }
	public boolean rowInserted() throws SQLException { return _rs.rowInserted(); }
	public boolean rowUpdated() throws SQLException { return _rs.rowUpdated(); }
	public void setFetchDirection(int p0) throws SQLException { _rs.setFetchDirection(p0); }
	public void setFetchSize(int p0) throws SQLException { _rs.setFetchSize(p0); }
	public <T> T unwrap(Class<T> p0) throws SQLException { return _rs.unwrap(p0); }
	public void updateArray(String p0, Array p1) throws SQLException { _rs.updateArray(p0, p1); }
	public void updateArray(int p0, Array p1) throws SQLException { _rs.updateArray(p0, p1); }
	public void updateAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException { _rs.updateAsciiStream(p0, p1, p2); }
	public void updateAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException { _rs.updateAsciiStream(p0, p1, p2); }
	public void updateAsciiStream(String p0, java.io.InputStream p1) throws SQLException { _rs.updateAsciiStream(p0, p1); }
	public void updateAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException { _rs.updateAsciiStream(p0, p1, p2); }
	public void updateAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException { _rs.updateAsciiStream(p0, p1, p2); }
	public void updateAsciiStream(int p0, java.io.InputStream p1) throws SQLException { _rs.updateAsciiStream(p0, p1); }
	public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException { _rs.updateBigDecimal(p0, p1); }
	public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException { _rs.updateBigDecimal(p0, p1); }
	public void updateBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException { _rs.updateBinaryStream(p0, p1, p2); }
	public void updateBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException { _rs.updateBinaryStream(p0, p1, p2); }
	public void updateBinaryStream(String p0, java.io.InputStream p1) throws SQLException { _rs.updateBinaryStream(p0, p1); }
	public void updateBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException { _rs.updateBinaryStream(p0, p1, p2); }
	public void updateBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException { _rs.updateBinaryStream(p0, p1, p2); }
	public void updateBinaryStream(int p0, java.io.InputStream p1) throws SQLException { _rs.updateBinaryStream(p0, p1); }
	public void updateBlob(String p0, java.io.InputStream p1, long p2) throws SQLException { _rs.updateBlob(p0, p1, p2); }
	public void updateBlob(String p0, java.io.InputStream p1) throws SQLException { _rs.updateBlob(p0, p1); }
	public void updateBlob(String p0, Blob p1) throws SQLException { _rs.updateBlob(p0, p1); }
	public void updateBlob(int p0, java.io.InputStream p1, long p2) throws SQLException { _rs.updateBlob(p0, p1, p2); }
	public void updateBlob(int p0, java.io.InputStream p1) throws SQLException { _rs.updateBlob(p0, p1); }
	public void updateBlob(int p0, Blob p1) throws SQLException { _rs.updateBlob(p0, p1); }
	public void updateBoolean(String p0, boolean p1) throws SQLException { _rs.updateBoolean(p0, p1); }
	public void updateBoolean(int p0, boolean p1) throws SQLException { _rs.updateBoolean(p0, p1); }
	public void updateByte(String p0, byte p1) throws SQLException { _rs.updateByte(p0, p1); }
	public void updateByte(int p0, byte p1) throws SQLException { _rs.updateByte(p0, p1); }
	public void updateBytes(String p0, byte[] p1) throws SQLException { _rs.updateBytes(p0, p1); }
	public void updateBytes(int p0, byte[] p1) throws SQLException { _rs.updateBytes(p0, p1); }
	public void updateCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException { _rs.updateCharacterStream(p0, p1, p2); }
	public void updateCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException { _rs.updateCharacterStream(p0, p1, p2); }
	public void updateCharacterStream(String p0, java.io.Reader p1) throws SQLException { _rs.updateCharacterStream(p0, p1); }
	public void updateCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException { _rs.updateCharacterStream(p0, p1, p2); }
	public void updateCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { _rs.updateCharacterStream(p0, p1, p2); }
	public void updateCharacterStream(int p0, java.io.Reader p1) throws SQLException { _rs.updateCharacterStream(p0, p1); }
	public void updateClob(String p0, java.io.Reader p1, long p2) throws SQLException { _rs.updateClob(p0, p1, p2); }
	public void updateClob(String p0, java.io.Reader p1) throws SQLException { _rs.updateClob(p0, p1); }
	public void updateClob(String p0, Clob p1) throws SQLException { _rs.updateClob(p0, p1); }
	public void updateClob(int p0, java.io.Reader p1, long p2) throws SQLException { _rs.updateClob(p0, p1, p2); }
	public void updateClob(int p0, java.io.Reader p1) throws SQLException { _rs.updateClob(p0, p1); }
	public void updateClob(int p0, Clob p1) throws SQLException { _rs.updateClob(p0, p1); }
	public void updateDate(String p0, Date p1) throws SQLException { _rs.updateDate(p0, p1); }
	public void updateDate(int p0, Date p1) throws SQLException { _rs.updateDate(p0, p1); }
	public void updateDouble(String p0, double p1) throws SQLException { _rs.updateDouble(p0, p1); }
	public void updateDouble(int p0, double p1) throws SQLException { _rs.updateDouble(p0, p1); }
	public void updateFloat(String p0, float p1) throws SQLException { _rs.updateFloat(p0, p1); }
	public void updateFloat(int p0, float p1) throws SQLException { _rs.updateFloat(p0, p1); }
	public void updateInt(String p0, int p1) throws SQLException { _rs.updateInt(p0, p1); }
	public void updateInt(int p0, int p1) throws SQLException { _rs.updateInt(p0, p1); }
	public void updateLong(String p0, long p1) throws SQLException { _rs.updateLong(p0, p1); }
	public void updateLong(int p0, long p1) throws SQLException { _rs.updateLong(p0, p1); }
	public void updateNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException { _rs.updateNCharacterStream(p0, p1, p2); }
	public void updateNCharacterStream(String p0, java.io.Reader p1) throws SQLException { _rs.updateNCharacterStream(p0, p1); }
	public void updateNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { _rs.updateNCharacterStream(p0, p1, p2); }
	public void updateNCharacterStream(int p0, java.io.Reader p1) throws SQLException { _rs.updateNCharacterStream(p0, p1); }
	public void updateNClob(String p0, java.io.Reader p1, long p2) throws SQLException { _rs.updateNClob(p0, p1, p2); }
	public void updateNClob(String p0, java.io.Reader p1) throws SQLException { _rs.updateNClob(p0, p1); }
	public void updateNClob(String p0, NClob p1) throws SQLException { _rs.updateNClob(p0, p1); }
	public void updateNClob(int p0, java.io.Reader p1, long p2) throws SQLException { _rs.updateNClob(p0, p1, p2); }
	public void updateNClob(int p0, java.io.Reader p1) throws SQLException { _rs.updateNClob(p0, p1); }
	public void updateNClob(int p0, NClob p1) throws SQLException { _rs.updateNClob(p0, p1); }
	public void updateNString(String p0, String p1) throws SQLException { _rs.updateNString(p0, p1); }
	public void updateNString(int p0, String p1) throws SQLException { _rs.updateNString(p0, p1); }
	public void updateNull(String p0) throws SQLException { _rs.updateNull(p0); }
	public void updateNull(int p0) throws SQLException { _rs.updateNull(p0); }
	public void updateObject(String p0, Object p1, int p2) throws SQLException { _rs.updateObject(p0, p1, p2); }
	public void updateObject(String p0, Object p1) throws SQLException { _rs.updateObject(p0, p1); }
	public void updateObject(int p0, Object p1, int p2) throws SQLException { _rs.updateObject(p0, p1, p2); }
	public void updateObject(int p0, Object p1) throws SQLException { _rs.updateObject(p0, p1); }
	public void updateRef(String p0, Ref p1) throws SQLException { _rs.updateRef(p0, p1); }
	public void updateRef(int p0, Ref p1) throws SQLException { _rs.updateRef(p0, p1); }
	public void updateRow() throws SQLException { _rs.updateRow(); }
	public void updateRowId(String p0, RowId p1) throws SQLException { _rs.updateRowId(p0, p1); }
	public void updateRowId(int p0, RowId p1) throws SQLException { _rs.updateRowId(p0, p1); }
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException { _rs.updateSQLXML(p0, p1); }
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException { _rs.updateSQLXML(p0, p1); }
	public void updateShort(String p0, short p1) throws SQLException { _rs.updateShort(p0, p1); }
	public void updateShort(int p0, short p1) throws SQLException { _rs.updateShort(p0, p1); }
	public void updateString(String p0, String p1) throws SQLException { _rs.updateString(p0, p1); }
	public void updateString(int p0, String p1) throws SQLException { _rs.updateString(p0, p1); }
	public void updateTime(String p0, Time p1) throws SQLException { _rs.updateTime(p0, p1); }
	public void updateTime(int p0, Time p1) throws SQLException { _rs.updateTime(p0, p1); }
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException { _rs.updateTimestamp(p0, p1); }
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException { _rs.updateTimestamp(p0, p1); }
	public boolean wasNull() throws SQLException { return _rs.wasNull(); }
}
