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
	public boolean absolute(int row) throws SQLException { return _rs.absolute(row); }
	public void afterLast() throws SQLException { _rs.afterLast(); }
	public void beforeFirst() throws SQLException { _rs.beforeFirst(); }
	public void cancelRowUpdates() throws SQLException { _rs.cancelRowUpdates(); }
	public void clearWarnings() throws SQLException { _rs.clearWarnings(); }
	public void close() throws SQLException { _rs.close(); }
	public void deleteRow() throws SQLException { _rs.deleteRow(); }
	public int findColumn(String columnLabel) throws SQLException { return _rs.findColumn(columnLabel); }
	public boolean first() throws SQLException { return _rs.first(); }
	public Array getArray(String columnLabel) throws SQLException { return _rs.getArray(columnLabel); }
	public Array getArray(int columnIndex) throws SQLException { return _rs.getArray(columnIndex); }
	public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException { return _rs.getAsciiStream(columnLabel); }
	public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException { return _rs.getAsciiStream(columnIndex); }
	public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return _rs.getBigDecimal(columnLabel, scale); }
	public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException { return _rs.getBigDecimal(columnLabel); }
	public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return _rs.getBigDecimal(columnIndex, scale); }
	public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException { return _rs.getBigDecimal(columnIndex); }
	public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException { return _rs.getBinaryStream(columnLabel); }
	public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException { return _rs.getBinaryStream(columnIndex); }
	public Blob getBlob(String columnLabel) throws SQLException { return _rs.getBlob(columnLabel); }
	public Blob getBlob(int columnIndex) throws SQLException { return _rs.getBlob(columnIndex); }
	public boolean getBoolean(String columnLabel) throws SQLException { return _rs.getBoolean(columnLabel); }
	public boolean getBoolean(int columnIndex) throws SQLException { return _rs.getBoolean(columnIndex); }
	public byte getByte(String columnLabel) throws SQLException { return _rs.getByte(columnLabel); }
	public byte getByte(int columnIndex) throws SQLException { return _rs.getByte(columnIndex); }
	public byte[] getBytes(String columnLabel) throws SQLException { return _rs.getBytes(columnLabel); }
	public byte[] getBytes(int columnIndex) throws SQLException { return _rs.getBytes(columnIndex); }
	public java.io.Reader getCharacterStream(String columnLabel) throws SQLException { return _rs.getCharacterStream(columnLabel); }
	public java.io.Reader getCharacterStream(int columnIndex) throws SQLException { return _rs.getCharacterStream(columnIndex); }
	public Clob getClob(String columnLabel) throws SQLException { return _rs.getClob(columnLabel); }
	public Clob getClob(int columnIndex) throws SQLException { return _rs.getClob(columnIndex); }
	public int getConcurrency() throws SQLException { return _rs.getConcurrency(); }
	public String getCursorName() throws SQLException { return _rs.getCursorName(); }
	public Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException { return _rs.getDate(columnLabel, cal); }
	public Date getDate(String columnLabel) throws SQLException { return _rs.getDate(columnLabel); }
	public Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException { return _rs.getDate(columnIndex, cal); }
	public Date getDate(int columnIndex) throws SQLException { return _rs.getDate(columnIndex); }
	public double getDouble(String columnLabel) throws SQLException { return _rs.getDouble(columnLabel); }
	public double getDouble(int columnIndex) throws SQLException { return _rs.getDouble(columnIndex); }
	public int getFetchDirection() throws SQLException { return _rs.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return _rs.getFetchSize(); }
	public float getFloat(String columnLabel) throws SQLException { return _rs.getFloat(columnLabel); }
	public float getFloat(int columnIndex) throws SQLException { return _rs.getFloat(columnIndex); }
	public int getHoldability() throws SQLException { return _rs.getHoldability(); }
	public int getInt(String columnLabel) throws SQLException { return _rs.getInt(columnLabel); }
	public int getInt(int columnIndex) throws SQLException { return _rs.getInt(columnIndex); }
	public long getLong(String columnLabel) throws SQLException { return _rs.getLong(columnLabel); }
	public long getLong(int columnIndex) throws SQLException { return _rs.getLong(columnIndex); }
	public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException { return _rs.getNCharacterStream(columnLabel); }
	public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException { return _rs.getNCharacterStream(columnIndex); }
	public NClob getNClob(String columnLabel) throws SQLException { return _rs.getNClob(columnLabel); }
	public NClob getNClob(int columnIndex) throws SQLException { return _rs.getNClob(columnIndex); }
	public String getNString(String columnLabel) throws SQLException { return _rs.getNString(columnLabel); }
	public String getNString(int columnIndex) throws SQLException { return _rs.getNString(columnIndex); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return _rs.getObject(columnLabel, type); }
	public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException { return _rs.getObject(columnLabel, map); }
	public Object getObject(String columnLabel) throws SQLException { return _rs.getObject(columnLabel); }
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return _rs.getObject(columnIndex, type); }
	public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException { return _rs.getObject(columnIndex, map); }
	public Object getObject(int columnIndex) throws SQLException { return _rs.getObject(columnIndex); }
	public Ref getRef(String columnLabel) throws SQLException { return _rs.getRef(columnLabel); }
	public Ref getRef(int columnIndex) throws SQLException { return _rs.getRef(columnIndex); }
	public int getRow() throws SQLException { return _rs.getRow(); }
	public RowId getRowId(String columnLabel) throws SQLException { return _rs.getRowId(columnLabel); }
	public RowId getRowId(int columnIndex) throws SQLException { return _rs.getRowId(columnIndex); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { return _rs.getSQLXML(columnLabel); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { return _rs.getSQLXML(columnIndex); }
	public short getShort(String columnLabel) throws SQLException { return _rs.getShort(columnLabel); }
	public short getShort(int columnIndex) throws SQLException { return _rs.getShort(columnIndex); }
	public String getString(String columnLabel) throws SQLException { return getString(_rs.findColumn(columnLabel)); }
	/** A number's plain text (30, not H2's 3E+1 of a DECFLOAT sum); a missing character value is blank (""), as the server answers it. */
	public String getString(int columnIndex) throws SQLException {
		Object value = _rs.getObject(columnIndex);
		// The JDBC contract for getString is to return null for SQL NULL. Here that holds only
		// when the column's class name is not java.lang.String, so a null character column reads
		// as "". Because wasNull is delegated, it still reports true after the getObject call
		// above.
		if (value == null) return String.class.getName().equals(_rs.getMetaData().getColumnClassName(columnIndex)) ? "" : null;
		return value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : _rs.getString(columnIndex);
	}
	public Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException { return _rs.getTime(columnLabel, cal); }
	public Time getTime(String columnLabel) throws SQLException { return _rs.getTime(columnLabel); }
	public Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException { return _rs.getTime(columnIndex, cal); }
	public Time getTime(int columnIndex) throws SQLException { return _rs.getTime(columnIndex); }
	public Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException { return _rs.getTimestamp(columnLabel, cal); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { return _rs.getTimestamp(columnLabel); }
	public Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException { return _rs.getTimestamp(columnIndex, cal); }
	public Timestamp getTimestamp(int columnIndex) throws SQLException { return _rs.getTimestamp(columnIndex); }
	public int getType() throws SQLException { return _rs.getType(); }
	public java.net.URL getURL(String columnLabel) throws SQLException { return _rs.getURL(columnLabel); }
	public java.net.URL getURL(int columnIndex) throws SQLException { return _rs.getURL(columnIndex); }
	public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException { return _rs.getUnicodeStream(columnLabel); }
	public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException { return _rs.getUnicodeStream(columnIndex); }
	public SQLWarning getWarnings() throws SQLException { return _rs.getWarnings(); }
	public void insertRow() throws SQLException { _rs.insertRow(); }
	public boolean isAfterLast() throws SQLException { return _rs.isAfterLast(); }
	public boolean isBeforeFirst() throws SQLException { return _rs.isBeforeFirst(); }
	public boolean isClosed() throws SQLException { return _rs.isClosed(); }
	public boolean isFirst() throws SQLException { return _rs.isFirst(); }
	public boolean isLast() throws SQLException { return _rs.isLast(); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return _rs.isWrapperFor(iface); }
	public boolean last() throws SQLException { return _rs.last(); }
	public void moveToCurrentRow() throws SQLException { _rs.moveToCurrentRow(); }
	public void moveToInsertRow() throws SQLException { _rs.moveToInsertRow(); }
	public boolean next() throws SQLException { return _rs.next(); }
	public boolean previous() throws SQLException { return _rs.previous(); }
	public void refreshRow() throws SQLException { _rs.refreshRow(); }
	public boolean relative(int rows) throws SQLException { return _rs.relative(rows); }
	public boolean rowDeleted() throws SQLException { return _rs.rowDeleted(); }
	public boolean rowInserted() throws SQLException { return _rs.rowInserted(); }
	public boolean rowUpdated() throws SQLException { return _rs.rowUpdated(); }
	public void setFetchDirection(int direction) throws SQLException { _rs.setFetchDirection(direction); }
	public void setFetchSize(int rows) throws SQLException { _rs.setFetchSize(rows); }
	public <T> T unwrap(Class<T> iface) throws SQLException { return _rs.unwrap(iface); }
	public void updateArray(String columnLabel, Array x) throws SQLException { _rs.updateArray(columnLabel, x); }
	public void updateArray(int columnIndex, Array x) throws SQLException { _rs.updateArray(columnIndex, x); }
	public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { _rs.updateAsciiStream(columnLabel, x, length); }
	public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { _rs.updateAsciiStream(columnLabel, x, length); }
	public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException { _rs.updateAsciiStream(columnLabel, x); }
	public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { _rs.updateAsciiStream(columnIndex, x, length); }
	public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { _rs.updateAsciiStream(columnIndex, x, length); }
	public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException { _rs.updateAsciiStream(columnIndex, x); }
	public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException { _rs.updateBigDecimal(columnLabel, x); }
	public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException { _rs.updateBigDecimal(columnIndex, x); }
	public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { _rs.updateBinaryStream(columnLabel, x, length); }
	public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { _rs.updateBinaryStream(columnLabel, x, length); }
	public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException { _rs.updateBinaryStream(columnLabel, x); }
	public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { _rs.updateBinaryStream(columnIndex, x, length); }
	public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { _rs.updateBinaryStream(columnIndex, x, length); }
	public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException { _rs.updateBinaryStream(columnIndex, x); }
	public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException { _rs.updateBlob(columnLabel, inputStream, length); }
	public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws SQLException { _rs.updateBlob(columnLabel, inputStream); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { _rs.updateBlob(columnLabel, x); }
	public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException { _rs.updateBlob(columnIndex, inputStream, length); }
	public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws SQLException { _rs.updateBlob(columnIndex, inputStream); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { _rs.updateBlob(columnIndex, x); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { _rs.updateBoolean(columnLabel, x); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { _rs.updateBoolean(columnIndex, x); }
	public void updateByte(String columnLabel, byte x) throws SQLException { _rs.updateByte(columnLabel, x); }
	public void updateByte(int columnIndex, byte x) throws SQLException { _rs.updateByte(columnIndex, x); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { _rs.updateBytes(columnLabel, x); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { _rs.updateBytes(columnIndex, x); }
	public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException { _rs.updateCharacterStream(columnLabel, reader, length); }
	public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { _rs.updateCharacterStream(columnLabel, reader, length); }
	public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { _rs.updateCharacterStream(columnLabel, reader); }
	public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException { _rs.updateCharacterStream(columnIndex, x, length); }
	public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { _rs.updateCharacterStream(columnIndex, x, length); }
	public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { _rs.updateCharacterStream(columnIndex, x); }
	public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { _rs.updateClob(columnLabel, reader, length); }
	public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException { _rs.updateClob(columnLabel, reader); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { _rs.updateClob(columnLabel, x); }
	public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { _rs.updateClob(columnIndex, reader, length); }
	public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException { _rs.updateClob(columnIndex, reader); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { _rs.updateClob(columnIndex, x); }
	public void updateDate(String columnLabel, Date x) throws SQLException { _rs.updateDate(columnLabel, x); }
	public void updateDate(int columnIndex, Date x) throws SQLException { _rs.updateDate(columnIndex, x); }
	public void updateDouble(String columnLabel, double x) throws SQLException { _rs.updateDouble(columnLabel, x); }
	public void updateDouble(int columnIndex, double x) throws SQLException { _rs.updateDouble(columnIndex, x); }
	public void updateFloat(String columnLabel, float x) throws SQLException { _rs.updateFloat(columnLabel, x); }
	public void updateFloat(int columnIndex, float x) throws SQLException { _rs.updateFloat(columnIndex, x); }
	public void updateInt(String columnLabel, int x) throws SQLException { _rs.updateInt(columnLabel, x); }
	public void updateInt(int columnIndex, int x) throws SQLException { _rs.updateInt(columnIndex, x); }
	public void updateLong(String columnLabel, long x) throws SQLException { _rs.updateLong(columnLabel, x); }
	public void updateLong(int columnIndex, long x) throws SQLException { _rs.updateLong(columnIndex, x); }
	public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { _rs.updateNCharacterStream(columnLabel, reader, length); }
	public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { _rs.updateNCharacterStream(columnLabel, reader); }
	public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { _rs.updateNCharacterStream(columnIndex, x, length); }
	public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { _rs.updateNCharacterStream(columnIndex, x); }
	public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { _rs.updateNClob(columnLabel, reader, length); }
	public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException { _rs.updateNClob(columnLabel, reader); }
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException { _rs.updateNClob(columnLabel, nClob); }
	public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { _rs.updateNClob(columnIndex, reader, length); }
	public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException { _rs.updateNClob(columnIndex, reader); }
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException { _rs.updateNClob(columnIndex, nClob); }
	public void updateNString(String columnLabel, String nString) throws SQLException { _rs.updateNString(columnLabel, nString); }
	public void updateNString(int columnIndex, String nString) throws SQLException { _rs.updateNString(columnIndex, nString); }
	public void updateNull(String columnLabel) throws SQLException { _rs.updateNull(columnLabel); }
	public void updateNull(int columnIndex) throws SQLException { _rs.updateNull(columnIndex); }
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { _rs.updateObject(columnLabel, x, scaleOrLength); }
	public void updateObject(String columnLabel, Object x) throws SQLException { _rs.updateObject(columnLabel, x); }
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { _rs.updateObject(columnIndex, x, scaleOrLength); }
	public void updateObject(int columnIndex, Object x) throws SQLException { _rs.updateObject(columnIndex, x); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { _rs.updateRef(columnLabel, x); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { _rs.updateRef(columnIndex, x); }
	public void updateRow() throws SQLException { _rs.updateRow(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { _rs.updateRowId(columnLabel, x); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { _rs.updateRowId(columnIndex, x); }
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { _rs.updateSQLXML(columnLabel, xmlObject); }
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { _rs.updateSQLXML(columnIndex, xmlObject); }
	public void updateShort(String columnLabel, short x) throws SQLException { _rs.updateShort(columnLabel, x); }
	public void updateShort(int columnIndex, short x) throws SQLException { _rs.updateShort(columnIndex, x); }
	public void updateString(String columnLabel, String x) throws SQLException { _rs.updateString(columnLabel, x); }
	public void updateString(int columnIndex, String x) throws SQLException { _rs.updateString(columnIndex, x); }
	public void updateTime(String columnLabel, Time x) throws SQLException { _rs.updateTime(columnLabel, x); }
	public void updateTime(int columnIndex, Time x) throws SQLException { _rs.updateTime(columnIndex, x); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { _rs.updateTimestamp(columnLabel, x); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { _rs.updateTimestamp(columnIndex, x); }
	public boolean wasNull() throws SQLException { return _rs.wasNull(); }
}
