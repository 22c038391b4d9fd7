/* Stand-in for the vendor's JDBC driver to the compute server (rio): MVAStatement, a statement (plain or prepared) on the compute server. Its SQL is put into H2's dialect (com.ralnoro.iom.server.SqlDialect) and run on the H2 database of the compute stand-in, see README, "Stand-ins". */
package com.ralnoro.rio;

import com.ralnoro.iom.server.SqlDialect;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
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

public class MVAStatement implements PreparedStatement {
	private final MVAConnection _connection;
	private final Statement _st;
	/** The same statement when it was prepared, else null. */
	private final PreparedStatement _ps;

	MVAStatement(MVAConnection connection, Statement statement) {
		_connection = connection;
		_st = statement;
		_ps = statement instanceof PreparedStatement ? (PreparedStatement) statement : null;
	}

	private PreparedStatement ps() throws SQLException {
		if (_ps == null) throw new SQLException("Not a prepared statement");
		return _ps;
	}

	/**
	 * A result set over a table of a library (libref = schema): its columns (all when null), rows
	 * limited by the where clause when one is given.
	 */
	public ResultSet createDualResultSet(String libref, String table, String columns, String whereClause) throws SQLException {
		String sql = "select " + (columns == null ? "*" : columns) + " from " + (libref == null ? "" : libref + ".") + table
				+ (whereClause == null ? "" : " where " + whereClause);
		return executeQuery(sql);
	}

	public ResultSet executeQuery(String sql) throws SQLException { return wrap(_st.executeQuery(SqlDialect.toH2(sql))); }
	public ResultSet executeQuery() throws SQLException { return wrap(ps().executeQuery()); }
	public ResultSet getResultSet() throws SQLException { return wrap(_st.getResultSet()); }
	public ResultSet getGeneratedKeys() throws SQLException { return wrap(_st.getGeneratedKeys()); }
	public Connection getConnection() throws SQLException { return _connection; }
	public boolean execute(String sql) throws SQLException { return _st.execute(SqlDialect.toH2(sql)); }
	public boolean execute(String sql, int p1) throws SQLException { return _st.execute(SqlDialect.toH2(sql), p1); }
	public boolean execute(String sql, int[] p1) throws SQLException { return _st.execute(SqlDialect.toH2(sql), p1); }
	public boolean execute(String sql, String[] p1) throws SQLException { return _st.execute(SqlDialect.toH2(sql), p1); }
	public int executeUpdate(String sql) throws SQLException { return _st.executeUpdate(SqlDialect.toH2(sql)); }
	public int executeUpdate(String sql, int p1) throws SQLException { return _st.executeUpdate(SqlDialect.toH2(sql), p1); }
	public int executeUpdate(String sql, int[] p1) throws SQLException { return _st.executeUpdate(SqlDialect.toH2(sql), p1); }
	public int executeUpdate(String sql, String[] p1) throws SQLException { return _st.executeUpdate(SqlDialect.toH2(sql), p1); }
	public void addBatch(String sql) throws SQLException { _st.addBatch(SqlDialect.toH2(sql)); }
	public boolean execute() throws SQLException { return ps().execute(); }
	public int executeUpdate() throws SQLException { return ps().executeUpdate(); }
	public long executeLargeUpdate() throws SQLException { return ps().executeLargeUpdate(); }
	public void addBatch() throws SQLException { ps().addBatch(); }
	public ResultSetMetaData getMetaData() throws SQLException { return new MVAResultSetMetaData(ps().getMetaData()); }

	private ResultSet wrap(ResultSet rs) {
		return rs == null ? null : new MVAResultSet(rs, this);
	}

	public void cancel() throws SQLException { _st.cancel(); }
	public void clearBatch() throws SQLException { _st.clearBatch(); }
	public void clearWarnings() throws SQLException { _st.clearWarnings(); }
	public void close() throws SQLException { _st.close(); }
	public void closeOnCompletion() throws SQLException { _st.closeOnCompletion(); }
	public int[] executeBatch() throws SQLException { return _st.executeBatch(); }
	public int getFetchDirection() throws SQLException { return _st.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return _st.getFetchSize(); }
	public int getMaxFieldSize() throws SQLException { return _st.getMaxFieldSize(); }
	public int getMaxRows() throws SQLException { return _st.getMaxRows(); }
	public boolean getMoreResults() throws SQLException { return _st.getMoreResults(); }
	public boolean getMoreResults(int p0) throws SQLException { return _st.getMoreResults(p0); }
	public int getQueryTimeout() throws SQLException { return _st.getQueryTimeout(); }
	public int getResultSetConcurrency() throws SQLException { return _st.getResultSetConcurrency(); }
	public int getResultSetHoldability() throws SQLException { return _st.getResultSetHoldability(); }
	public int getResultSetType() throws SQLException { return _st.getResultSetType(); }
	public int getUpdateCount() throws SQLException { return _st.getUpdateCount(); }
	public SQLWarning getWarnings() throws SQLException { return _st.getWarnings(); }
	public boolean isCloseOnCompletion() throws SQLException { return _st.isCloseOnCompletion(); }
	public boolean isClosed() throws SQLException { return _st.isClosed(); }
	public boolean isPoolable() throws SQLException { return _st.isPoolable(); }
	public boolean isWrapperFor(Class<?> p0) throws SQLException { return _st.isWrapperFor(p0); }
	public void setCursorName(String p0) throws SQLException { _st.setCursorName(p0); }
	public void setEscapeProcessing(boolean p0) throws SQLException { _st.setEscapeProcessing(p0); }
	public void setFetchDirection(int p0) throws SQLException { _st.setFetchDirection(p0); }
	public void setFetchSize(int p0) throws SQLException { _st.setFetchSize(p0); }
	public void setMaxFieldSize(int p0) throws SQLException { _st.setMaxFieldSize(p0); }
	public void setMaxRows(int p0) throws SQLException { _st.setMaxRows(p0); }
	public void setPoolable(boolean p0) throws SQLException { _st.setPoolable(p0); }
	public void setQueryTimeout(int p0) throws SQLException { _st.setQueryTimeout(p0); }
	public <T> T unwrap(Class<T> p0) throws SQLException { return _st.unwrap(p0); }
	public void clearParameters() throws SQLException { ps().clearParameters(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { return ps().getParameterMetaData(); }
	public void setArray(int p0, Array p1) throws SQLException { ps().setArray(p0, p1); }
	public void setAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException { ps().setAsciiStream(p0, p1, p2); }
	public void setAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException { ps().setAsciiStream(p0, p1, p2); }
	public void setAsciiStream(int p0, java.io.InputStream p1) throws SQLException { ps().setAsciiStream(p0, p1); }
	public void setBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException { ps().setBigDecimal(p0, p1); }
	public void setBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException { ps().setBinaryStream(p0, p1, p2); }
	public void setBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException { ps().setBinaryStream(p0, p1, p2); }
	public void setBinaryStream(int p0, java.io.InputStream p1) throws SQLException { ps().setBinaryStream(p0, p1); }
	public void setBlob(int p0, java.io.InputStream p1, long p2) throws SQLException { ps().setBlob(p0, p1, p2); }
	public void setBlob(int p0, java.io.InputStream p1) throws SQLException { ps().setBlob(p0, p1); }
	public void setBlob(int p0, Blob p1) throws SQLException { ps().setBlob(p0, p1); }
	public void setBoolean(int p0, boolean p1) throws SQLException { ps().setBoolean(p0, p1); }
	public void setByte(int p0, byte p1) throws SQLException { ps().setByte(p0, p1); }
	public void setBytes(int p0, byte[] p1) throws SQLException { ps().setBytes(p0, p1); }
	public void setCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException { ps().setCharacterStream(p0, p1, p2); }
	public void setCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { ps().setCharacterStream(p0, p1, p2); }
	public void setCharacterStream(int p0, java.io.Reader p1) throws SQLException { ps().setCharacterStream(p0, p1); }
	public void setClob(int p0, java.io.Reader p1, long p2) throws SQLException { ps().setClob(p0, p1, p2); }
	public void setClob(int p0, java.io.Reader p1) throws SQLException { ps().setClob(p0, p1); }
	public void setClob(int p0, Clob p1) throws SQLException { ps().setClob(p0, p1); }
	public void setDate(int p0, Date p1, java.util.Calendar p2) throws SQLException { ps().setDate(p0, p1, p2); }
	public void setDate(int p0, Date p1) throws SQLException { ps().setDate(p0, p1); }
	public void setDouble(int p0, double p1) throws SQLException { ps().setDouble(p0, p1); }
	public void setFloat(int p0, float p1) throws SQLException { ps().setFloat(p0, p1); }
	public void setInt(int p0, int p1) throws SQLException { ps().setInt(p0, p1); }
	public void setLong(int p0, long p1) throws SQLException { ps().setLong(p0, p1); }
	public void setNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { ps().setNCharacterStream(p0, p1, p2); }
	public void setNCharacterStream(int p0, java.io.Reader p1) throws SQLException { ps().setNCharacterStream(p0, p1); }
	public void setNClob(int p0, java.io.Reader p1, long p2) throws SQLException { ps().setNClob(p0, p1, p2); }
	public void setNClob(int p0, java.io.Reader p1) throws SQLException { ps().setNClob(p0, p1); }
	public void setNClob(int p0, NClob p1) throws SQLException { ps().setNClob(p0, p1); }
	public void setNString(int p0, String p1) throws SQLException { ps().setNString(p0, p1); }
	public void setNull(int p0, int p1, String p2) throws SQLException { ps().setNull(p0, p1, p2); }
	public void setNull(int p0, int p1) throws SQLException { ps().setNull(p0, p1); }
	public void setObject(int p0, Object p1, int p2, int p3) throws SQLException { ps().setObject(p0, p1, p2, p3); }
	public void setObject(int p0, Object p1, int p2) throws SQLException { ps().setObject(p0, p1, p2); }
	public void setObject(int p0, Object p1) throws SQLException { ps().setObject(p0, p1); }
	public void setRef(int p0, Ref p1) throws SQLException { ps().setRef(p0, p1); }
	public void setRowId(int p0, RowId p1) throws SQLException { ps().setRowId(p0, p1); }
	public void setSQLXML(int p0, SQLXML p1) throws SQLException { ps().setSQLXML(p0, p1); }
	public void setShort(int p0, short p1) throws SQLException { ps().setShort(p0, p1); }
	public void setString(int p0, String p1) throws SQLException { ps().setString(p0, p1); }
	public void setTime(int p0, Time p1, java.util.Calendar p2) throws SQLException { ps().setTime(p0, p1, p2); }
	public void setTime(int p0, Time p1) throws SQLException { ps().setTime(p0, p1); }
	public void setTimestamp(int p0, Timestamp p1, java.util.Calendar p2) throws SQLException { ps().setTimestamp(p0, p1, p2); }
	public void setTimestamp(int p0, Timestamp p1) throws SQLException { ps().setTimestamp(p0, p1); }
	public void setURL(int p0, java.net.URL p1) throws SQLException { ps().setURL(p0, p1); }
	public void setUnicodeStream(int p0, java.io.InputStream p1, int p2) throws SQLException { ps().setUnicodeStream(p0, p1, p2); }
}
