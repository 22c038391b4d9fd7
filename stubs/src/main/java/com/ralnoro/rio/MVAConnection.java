/* Stand-in for the vendor's JDBC driver to the compute server (rio): MVAConnection, a JDBC connection to a workspace (compute) server. Connects to the H2 database of the compute stand-in (com.ralnoro.iom.server.ComputeDatabase), where each library (libref) is a schema; see README, "Stand-ins". */
package com.ralnoro.rio;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.server.ComputeDatabase;
import com.ralnoro.iom.server.SqlDialect;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;

public class MVAConnection implements Connection {
	private final IWorkspace _workspace;
	private final Properties _properties;
	private final Connection _c;

	/**
	 * Connects to the database of the workspace's server. The properties (applyFormats,
	 * coerceNumericTypes, ...) are kept as the connection's client info.
	 */
	public MVAConnection(IWorkspace workspace, Properties properties) throws SQLException {
		_workspace = workspace;
		_properties = properties == null ? new Properties() : properties;
		_c = ComputeDatabase.open(workspace);
	}

	public IWorkspace getWorkspace() { return _workspace; }

	public Statement createStatement() throws SQLException { return new MVAStatement(this, _c.createStatement()); }
	public Statement createStatement(int p0, int p1) throws SQLException { return new MVAStatement(this, _c.createStatement(p0, p1)); }
	public Statement createStatement(int p0, int p1, int p2) throws SQLException { return new MVAStatement(this, _c.createStatement(p0, p1, p2)); }
	public PreparedStatement prepareStatement(String sql) throws SQLException { return new MVAStatement(this, _c.prepareStatement(SqlDialect.toH2(sql))); }
	public PreparedStatement prepareStatement(String sql, int p1) throws SQLException { return new MVAStatement(this, _c.prepareStatement(SqlDialect.toH2(sql), p1)); }
	public PreparedStatement prepareStatement(String sql, int[] p1) throws SQLException { return new MVAStatement(this, _c.prepareStatement(SqlDialect.toH2(sql), p1)); }
	public PreparedStatement prepareStatement(String sql, String[] p1) throws SQLException { return new MVAStatement(this, _c.prepareStatement(SqlDialect.toH2(sql), p1)); }
	public PreparedStatement prepareStatement(String sql, int p1, int p2) throws SQLException { return new MVAStatement(this, _c.prepareStatement(SqlDialect.toH2(sql), p1, p2)); }
	public PreparedStatement prepareStatement(String sql, int p1, int p2, int p3) throws SQLException { return new MVAStatement(this, _c.prepareStatement(SqlDialect.toH2(sql), p1, p2, p3)); }
	public Properties getClientInfo() throws SQLException { return _properties; }
	public String getClientInfo(String name) throws SQLException { return _properties.getProperty(name); }

	public void abort(java.util.concurrent.Executor p0) throws SQLException { _c.abort(p0); }
	public void clearWarnings() throws SQLException { _c.clearWarnings(); }
	public void close() throws SQLException { _c.close(); }
	public void commit() throws SQLException { _c.commit(); }
	public Array createArrayOf(String p0, Object[] p1) throws SQLException { return _c.createArrayOf(p0, p1); }
	public Blob createBlob() throws SQLException { return _c.createBlob(); }
	public Clob createClob() throws SQLException { return _c.createClob(); }
	public NClob createNClob() throws SQLException { return _c.createNClob(); }
	public SQLXML createSQLXML() throws SQLException { return _c.createSQLXML(); }
	public Struct createStruct(String p0, Object[] p1) throws SQLException { return _c.createStruct(p0, p1); }
	public boolean getAutoCommit() throws SQLException { return _c.getAutoCommit(); }
	public String getCatalog() throws SQLException { return _c.getCatalog(); }
	public int getHoldability() throws SQLException { return _c.getHoldability(); }
	public DatabaseMetaData getMetaData() throws SQLException { return _c.getMetaData(); }
	public int getNetworkTimeout() throws SQLException { return _c.getNetworkTimeout(); }
	public String getSchema() throws SQLException { return _c.getSchema(); }
	public int getTransactionIsolation() throws SQLException { return _c.getTransactionIsolation(); }
	public java.util.Map<String, Class<?>> getTypeMap() throws SQLException { return _c.getTypeMap(); }
	public SQLWarning getWarnings() throws SQLException { return _c.getWarnings(); }
	public boolean isClosed() throws SQLException { return _c.isClosed(); }
	public boolean isReadOnly() throws SQLException { return _c.isReadOnly(); }
	public boolean isValid(int p0) throws SQLException { return _c.isValid(p0); }
	public boolean isWrapperFor(Class<?> p0) throws SQLException { return _c.isWrapperFor(p0); }
	public String nativeSQL(String p0) throws SQLException { return _c.nativeSQL(p0); }
	public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException { return _c.prepareCall(p0, p1, p2, p3); }
	public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException { return _c.prepareCall(p0, p1, p2); }
	public CallableStatement prepareCall(String p0) throws SQLException { return _c.prepareCall(p0); }
	public void releaseSavepoint(Savepoint p0) throws SQLException { _c.releaseSavepoint(p0); }
	public void rollback() throws SQLException { _c.rollback(); }
	public void rollback(Savepoint p0) throws SQLException { _c.rollback(p0); }
	public void setAutoCommit(boolean p0) throws SQLException { _c.setAutoCommit(p0); }
	public void setCatalog(String p0) throws SQLException { _c.setCatalog(p0); }
	public void setClientInfo(String p0, String p1) throws SQLClientInfoException { _c.setClientInfo(p0, p1); }
	public void setClientInfo(Properties p0) throws SQLClientInfoException { _c.setClientInfo(p0); }
	public void setHoldability(int p0) throws SQLException { _c.setHoldability(p0); }
	public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException { _c.setNetworkTimeout(p0, p1); }
	public void setReadOnly(boolean p0) throws SQLException { _c.setReadOnly(p0); }
	public Savepoint setSavepoint() throws SQLException { return _c.setSavepoint(); }
	public Savepoint setSavepoint(String p0) throws SQLException { return _c.setSavepoint(p0); }
	public void setSchema(String p0) throws SQLException { _c.setSchema(p0); }
	public void setTransactionIsolation(int p0) throws SQLException { _c.setTransactionIsolation(p0); }
	public void setTypeMap(java.util.Map<String, Class<?>> p0) throws SQLException { _c.setTypeMap(p0); }
	public <T> T unwrap(Class<T> p0) throws SQLException { return _c.unwrap(p0); }
}
